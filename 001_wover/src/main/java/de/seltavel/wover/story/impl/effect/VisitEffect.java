/*
 * Starts a visit of an NPC for one player through Visits.start. The target is either the player
 * whose UUID the data names, looked up among online players, or the acting player when no UUID is
 * given. A named player who is not online is skipped without any message. The NPC registry key is
 * turned into an NpcKey by its identifier before the call.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.Visits;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Starts a visit of the NPC for the given player, or for the acting player if none is given.
 */
@ApiStatus.Internal
public record VisitEffect(ResourceKey<NpcDefinition> npc,
                          Optional<UUID> player) implements StoryEffect {

    /**
     * "player" is read with UUIDUtil.STRING_CODEC, so it is given as a UUID string; leaving it out
     * targets the acting player.
     */
    public static final MapCodec<VisitEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(VisitEffect::npc),
            UUIDUtil.STRING_CODEC.optionalFieldOf("player").forGetter(VisitEffect::player)
    ).apply(i, VisitEffect::new));

    @Override
    public MapCodec<VisitEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer actor, StoryEffectContext ctx) {
        // getPlayer yields null when no player with that UUID is currently on the server's player
        // list.
        ServerPlayer target = player.isPresent() ? ctx.server().getPlayerList().getPlayer(player.get()) : actor;
        if (target == null) return;
        Visits.start(ctx.server(), NpcKeys.npc(npc.identifier()), target);
    }
}
