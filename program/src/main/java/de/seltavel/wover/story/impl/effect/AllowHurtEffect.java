/*
 * Decodes and applies a story effect that lets the acting player hurt one character, either until
 * a later game tick or with no end. The codec reads the character key and an optional positive
 * tick count. apply looks up that character's state in the server's story state and records the
 * player's UUID together with the computed end tick.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryState;

import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Makes a story character hurtable by the player for a time.
 *
 * @param npc      the character
 * @param duration ticks until it is protected again, or absent for no time limit
 */
@ApiStatus.Internal
public record AllowHurtEffect(
        ResourceKey<NpcDefinition> npc,
        Optional<Integer> duration
) implements StoryEffect {
    /**
     * The duration must be at least 1 when present; a missing field decodes to an empty Optional,
     * which apply turns into an empty end time with no limit.
     */
    public static final MapCodec<AllowHurtEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(AllowHurtEffect::npc),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("duration").forGetter(AllowHurtEffect::duration)
    ).apply(i, AllowHurtEffect::new));

    @Override
    public MapCodec<AllowHurtEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        NpcState state = StoryState.get(ctx.server()).npc(npc);
        // The end is measured on the overworld's game time, whatever dimension the player is in,
        // and the sum is done in long arithmetic. For example, at tick 1000 a duration of 200
        // gives an end of 1200.
        long now = ctx.server().overworld().getGameTime();
        state.allowHurt(player.getUUID(), duration
                .map(d -> OptionalLong.of(now + d))
                .orElse(OptionalLong.empty()));
    }
}
