/*
 * Wraps another StoryTrigger together with an IntProvider so that both read from and write to one
 * map. The inner trigger goes through the same StoryTrigger.CODEC as any top-level entry, so it
 * uses the same data format. codec() returns this shared CODEC.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryTrigger;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;

import org.jetbrains.annotations.ApiStatus;

/**
 * Fires {@code trigger} after a delay sampled from {@code after}.
 */
@ApiStatus.Internal
public record DelayedTrigger(IntProvider after, StoryTrigger trigger) implements StoryTrigger {
    // resolved lazily because the nested trigger codec refers back to StoryTrigger.CODEC
    private static final Codec<StoryTrigger> INNER = Codec.lazyInitialized(() -> StoryTrigger.CODEC);

    /**
     * Both fields are required. The after provider must pass NON_NEGATIVE_CODEC, so a delay range
     * that can go below zero fails decoding and no trigger is built.
     */
    public static final MapCodec<DelayedTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            IntProviders.NON_NEGATIVE_CODEC.fieldOf("after").forGetter(DelayedTrigger::after),
            INNER.fieldOf("trigger").forGetter(DelayedTrigger::trigger)
    ).apply(i, DelayedTrigger::new));

    @Override
    public MapCodec<DelayedTrigger> codec() {
        return CODEC;
    }
}
