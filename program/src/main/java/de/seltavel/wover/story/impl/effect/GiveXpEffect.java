/*
 * Decodes an effect with a whole experience amount and, when it runs, spawns that much experience
 * as orbs at the player's exact position.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;

import org.jetbrains.annotations.ApiStatus;

/**
 * Grants experience at the player's position.
 */
@ApiStatus.Internal
public record GiveXpEffect(int amount) implements StoryEffect {
    /**
     * The range starts at 1, so zero or negative amounts are rejected when decoding; a record
     * built directly skips this check.
     */
    public static final MapCodec<GiveXpEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(
                    Codec.intRange(1, Integer.MAX_VALUE)
                         .fieldOf("amount")
                         .forGetter(GiveXpEffect::amount)
            )
            .apply(i, GiveXpEffect::new));

    @Override
    public MapCodec<GiveXpEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // Experience orbs are only spawned in a server level.
        if (player.level() instanceof ServerLevel level) {
            // When the player's level is not a ServerLevel, nothing is granted and nothing is
            // logged.
            ExperienceOrb.award(level, player.position(), amount);
        }
    }
}
