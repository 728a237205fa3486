/*
 * Record holding one dimension key, decoded by Level.RESOURCE_KEY_CODEC from the required
 * dimension field. The value is therefore a single id, never a list or tag. codec() returns the
 * shared CODEC to StoryTrigger callers.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryTrigger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record EnterDimensionTrigger(ResourceKey<Level> dimension) implements StoryTrigger {
    public static final MapCodec<EnterDimensionTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(EnterDimensionTrigger::dimension)
    ).apply(i, EnterDimensionTrigger::new));

    @Override
    public MapCodec<EnterDimensionTrigger> codec() {
        return CODEC;
    }
}
