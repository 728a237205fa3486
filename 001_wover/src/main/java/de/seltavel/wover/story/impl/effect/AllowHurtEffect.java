/*
 * A story effect that records in the server's story state that this player may hurt one NPC. The
 * permission either has no end or lasts until an absolute overworld game tick. The codec reads the
 * NPC key and an optional duration, and apply turns that duration into an end tick before storing
 * it.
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
 * Allows the player to hurt the NPC; if a duration is given, only for that many
 * ticks of overworld game time.
 */
@ApiStatus.Internal
public record AllowHurtEffect(ResourceKey<NpcDefinition> npc, Optional<Integer> duration) implements StoryEffect {
    public static final MapCodec<AllowHurtEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(AllowHurtEffect::npc),
                    Codec.intRange(1, Integer.MAX_VALUE)
                            .optionalFieldOf("duration")
                            .forGetter(AllowHurtEffect::duration))
            .apply(i, AllowHurtEffect::new));

    @Override
    public MapCodec<AllowHurtEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        NpcState state = StoryState.get(ctx.server()).npc(npc);
        // The overworld clock is used whichever dimension the player is in. For example, at game
        // time 1000 with a duration of 200 the stored end is tick 1200; with no duration an empty
        // OptionalLong is stored.
        long now = ctx.server().overworld().getGameTime();
        state.allowHurt(player.getUUID(), duration.map(d -> OptionalLong.of(now + d)).orElse(OptionalLong.empty()));
    }
}
