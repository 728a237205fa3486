/*
 * Resolves an exit at the player's own respawn point, using a unit codec because the strategy has
 * no settings. Non-player entities, players without a respawn config, and respawn points in
 * another dimension all give no exit.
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
        if (config == null || config.respawnData().dimension() != ctx.target().dimension()) {
            return Optional.empty();
        }

        // only a valid respawn point inside the target dimension yields an exit
        TeleportTransition t = player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        // The lookup can fall back to a different level or report that the spawn block is gone.
        // Either case gives no exit; otherwise the exit keeps the position and both rotations.
        if (t.newLevel() != ctx.target() || t.missingRespawnBlock()) return Optional.empty();
        return Optional.of(ExitTarget.at(t.position(), t.yRot(), t.xRot()));
    }
}
