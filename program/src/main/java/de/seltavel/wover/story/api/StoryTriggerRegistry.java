package de.seltavel.wover.story.api;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.impl.StoryTriggerRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The registry of {@link StoryTrigger} types. Hosts add their own triggers
 * through {@link #register}.
 */
public class StoryTriggerRegistry {

    /**
     * These are the same objects as those in StoryTriggerRegistryImpl, exposed here so hosts do
     * not depend on the impl package.
     */
    public static final ResourceKey<Registry<MapCodec<? extends StoryTrigger>>> STORY_TRIGGER_REGISTRY =
            StoryTriggerRegistryImpl.STORY_TRIGGER_REGISTRY;
    public static final Registry<MapCodec<? extends StoryTrigger>> STORY_TRIGGERS =
            StoryTriggerRegistryImpl.STORY_TRIGGERS;

    /**
     * Registers a story trigger.
     *
     * @param location the identifier
     * @param codec    the codec
     * @return the registered codec
     */
    public static MapCodec<? extends StoryTrigger> register(
            Identifier location, MapCodec<? extends StoryTrigger> codec) {
        // This registers into the registry that StoryTrigger.CODEC dispatches on. A type must be
        // registered before any trigger of that type is encoded or decoded.
        return StoryTriggerRegistryImpl.register(STORY_TRIGGERS, location, codec);
    }

    private StoryTriggerRegistry() {
    }
}
