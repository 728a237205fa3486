/*
 * Resolves a portal exit to a player's respawn point, but only when that point lies in the target
 * level; other entities, and players whose respawn is elsewhere or unusable, get no target.
 */
package de.seltavel.wover.portal.impl.link;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

public record RespawnLink() implements LinkStrategy {
    public static final RespawnLink INSTANCE = new RespawnLink();
    public static final MapCodec<RespawnLink> CODEC = MapCodec.unit(INSTANCE);

    @Override
    public MapCodec<? extends LinkStrategy> codec() {
        return CODEC;
    }

    @Override
    public Optional<ExitTarget> resolve(LinkContext ctx) {
        if (!(ctx.entity() instanceof ServerPlayer player)) return Optional.empty();
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        if (config == null || config.respawnData().dimension() != ctx.target().dimension()) return Optional.empty();

        // Only position and rotation are read from the transition, so it carries a no-op
        // post-teleport action; a result in another level or one reporting a missing respawn block
        // is rejected.
        TeleportTransition t = player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        if (t.newLevel() != ctx.target() || t.missingRespawnBlock()) return Optional.empty();
        return Optional.of(ExitTarget.at(t.position(), t.yRot(), t.xRot()));
    }
}
