/*
 * Story compass variant that also holds a particle identifier, fixed at construction and read
 * through an accessor.
 */
package de.seltavel.wover.story.impl.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.ApiStatus;

/**
 * A story compass that carries a particle id.
 */
@ApiStatus.Internal
public class StoryWindItem extends StoryCompassItem {
    /**
     * Set once in the constructor and never reassigned.
     */
    private final Identifier particle;

    public StoryWindItem(Properties properties, Identifier particle) {
        super(properties);
        this.particle = particle;
    }

    public Identifier particle() {
        return particle;
    }
}
