package de.seltavel.wover.story.impl.item;

import net.minecraft.world.item.Item;

import org.jetbrains.annotations.ApiStatus;

/**
 * The story eye (kind {@code story/eye}), an item that stacks to 16.
 */
@ApiStatus.Internal
public class StoryEyeItem extends Item {
    public StoryEyeItem(Properties properties) {
        super(properties);
    }
}
