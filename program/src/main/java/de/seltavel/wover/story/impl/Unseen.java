package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.StoryNpc;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Checks whether players could see an NPC or a spot, so the NPC can be
 * moved while nobody is watching.
 */
@ApiStatus.Internal
public final class Unseen {
    /**
     * Beyond 64 blocks a player never sees the spot, whatever they face.
     */
    public static final int VIEW_DISTANCE = 64;
    /**
     * Within this distance a player always notices, wherever they look.
     */
    public static final int HEARING_DISTANCE = 4;

    private Unseen() {
    }

    /**
     * True when the living, non-spectating player in this level is close
     * enough to the spot, or has it in view and not behind them.
     */
    public static boolean sees(ServerLevel level, ServerPlayer player, BlockPos feet) {
        // Spectators, dead players and players in other levels never count as seeing.
        if (player.isSpectator() || !player.isAlive() || player.level() != level) return false;
        // Distance from the player to the middle of the block.
        double dx = player.getX() - (feet.getX() + 0.5);
        // Measured from the player's feet to the bottom of the block, so there is no vertical
        // centring.
        double dy = player.getY() - feet.getY();
        double dz = player.getZ() - (feet.getZ() + 0.5);
        double d2 = dx * dx + dy * dy + dz * dz;
        // The check compares squared distances: 16 here and 4096 below.
        if (d2 <= HEARING_DISTANCE * HEARING_DISTANCE) return true;
        if (d2 > (double) VIEW_DISTANCE * VIEW_DISTANCE) return false;
        return Visits.isSeenBy(level, player, feet) && !Visits.isBehind(player, feet);
    }

    /**
     * True when any player in the level sees this spot.
     */
    public static boolean spotSeen(ServerLevel level, BlockPos feet) {
        for (ServerPlayer player : level.players()) {
            if (sees(level, player, feet)) return true;
        }
        return false;
    }

    /** True when any player would see the body now. */
    public static boolean bodySeen(StoryNpc npc) {
        // A body outside a server level never counts as seen.
        return npc.level() instanceof ServerLevel level && spotSeen(level, npc.blockPosition());
    }

    /**
     * Whether the body may be moved right now: nobody sees it where it
     * is, nor the spot it would move to.
     */
    public static boolean moveUnseen(StoryNpc npc, ServerLevel to, BlockPos spot) {
        // Both the current position and the destination must be hidden. The destination is checked
        // in the target level.
        return !bodySeen(npc) && !spotSeen(to, spot);
    }
}
