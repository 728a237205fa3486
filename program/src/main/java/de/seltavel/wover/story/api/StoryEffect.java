package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.impl.StoryEffectRegistryImpl;

import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/**
 * An effect a dialog can apply to a player. Effect types are registered in
 * {@link StoryEffectRegistry}; instances are dispatched by their `type` field.
 */
public interface StoryEffect {
    /**
     * The registered type codec. Its registry id is written as `type`.
     */
    MapCodec<? extends StoryEffect> codec();

    /**
     * Performs the effect on the given player.
     */
    void apply(ServerPlayer player, StoryEffectContext context);

    /**
     * A {@link Codec} that stores instances by their registered type.
     */
    Codec<StoryEffect> CODEC = StoryEffectRegistryImpl.STORY_EFFECTS
            .byNameCodec()
            .dispatch("type", StoryEffect::codec, Function.identity());
}
