package de.seltavel.wover.story.api;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.impl.StoryEffectRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers {@link StoryEffect} types. The registry id is the `type` of an effect
 * definition.
 */
public class StoryEffectRegistry {
    /**
     * Registry resource key.
     */
    public static final ResourceKey<Registry<MapCodec<? extends StoryEffect>>> STORY_EFFECT_REGISTRY =
            StoryEffectRegistryImpl.STORY_EFFECT_REGISTRY;

    /**
     * The story effect type registry.
     */
    public static final Registry<MapCodec<? extends StoryEffect>> STORY_EFFECTS =
            StoryEffectRegistryImpl.STORY_EFFECTS;

    /**
     * Registers a story effect type from its codec.
     */
    public static MapCodec<? extends StoryEffect> register(
            final Identifier location,
            final MapCodec<? extends StoryEffect> codec
    ) {
        // The location becomes the "type" value that StoryEffect.CODEC writes and dispatches on.
        // An effect whose codec() returns a codec that is not registered here cannot be encoded.
        return StoryEffectRegistryImpl.register(STORY_EFFECTS, location, codec);
    }

    /**
     * Static access only; no instances.
     */
    private StoryEffectRegistry() {
    }
}
