/*
 * Record with no fields. Its unit codec writes nothing and always decodes to the shared INSTANCE,
 * so every decoded value is that one object.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.api.StoryTrigger;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record WakeUpTrigger() implements StoryTrigger {
    public static final WakeUpTrigger INSTANCE = new WakeUpTrigger();
    public static final MapCodec<WakeUpTrigger> CODEC = MapCodec.unit(INSTANCE);

    @Override
    public MapCodec<WakeUpTrigger> codec() {
        return CODEC;
    }
}
