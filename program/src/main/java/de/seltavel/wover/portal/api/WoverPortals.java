package de.seltavel.wover.portal.api;

import de.seltavel.wover.portal.impl.detect.PortalDetector;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Entry points for lighting portals.
 */
public final class WoverPortals {
    /**
     * Static entry points only, never instantiated.
     */
    private WoverPortals() {
    }

    /**
     * Tries to light a portal whose interior contains {@code ignitionPos}; returns whether a portal was lit.
     */
    public static boolean tryLight(ServerLevel level, BlockPos ignitionPos) {
        // Lights without a player.
        return tryLight(level, ignitionPos, null);
    }

    /**
     * Tries to light a portal whose interior contains {@code ignitionPos} on behalf of the given player;
     * returns whether a portal was lit.
     */
    public static boolean tryLight(ServerLevel level, BlockPos ignitionPos, @Nullable Player player) {
        // The other detector arguments are fixed at 0, null and false. A non-null result means a
        // portal was lit.
        return PortalDetector.lightFromInterior(level, ignitionPos, 0, null, null, player, false) != null;
    }
}
