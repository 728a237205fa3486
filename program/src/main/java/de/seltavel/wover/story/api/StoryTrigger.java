package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.impl.StoryTriggerRegistryImpl;

import java.util.function.Function;

/**
 * A story activation trigger, serialized through its registered codec type.
 * Authored through the {@link StoryTriggers} builders.
 */
public interface StoryTrigger {

    /** "type": "<mod>:<name>" + the trigger's own fields. */
    Codec<StoryTrigger> CODEC = StoryTriggerRegistryImpl.STORY_TRIGGERS
            .byNameCodec()
            .dispatch("type", StoryTrigger::codec, Function.identity());

    /**
     * This must return a codec registered in StoryTriggerRegistry. The dispatch in CODEC looks up
     * the "type" name for it there, so an unregistered codec cannot be encoded.
     */
    MapCodec<? extends StoryTrigger> codec();
}
