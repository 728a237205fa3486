package de.seltavel.wover.challenge.impl;

import de.seltavel.wover.item.impl.ball.BallEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;

/**
 * Finds the running challenge for a player, so that neither the throw nor a hit has to search
 * for nearby challenge blocks. A controller registers itself when a run starts and removes
 * itself when the run ends.
 */
@ApiStatus.Internal
public final class ChallengeRuns {
    /// The controller that this player is currently running.
    private static final Map<UUID, ChallengeControllerBlockEntity> RUNNING = new HashMap<>();

    private ChallengeRuns() {
    }

    static void started(UUID player, ChallengeControllerBlockEntity controller) {
        // At most one controller per player. Starting at another controller replaces the previous
        // entry.
        RUNNING.put(player, controller);
    }

    static void ended(UUID player, ChallengeControllerBlockEntity controller) {
        // Removes only if still mapped to this controller, so an older controller ending does not
        // drop a newer run.
        RUNNING.remove(player, controller);
    }

    /// A player has tossed a ball. If they are currently running a challenge and the toss counts
    /// for it, the position of that controller is noted on the ball.
    public static void tossed(Player by, BallEntity ball) {
        ChallengeControllerBlockEntity controller = RUNNING.get(by.getUUID());
        //A removed controller or one in another level is ignored.
        if (controller == null || controller.isRemoved() || controller.getLevel() != by.level()) return;

        // Only the position is noted. The controller is looked up again at that position on each
        // hit.
        if (controller.counts(by)) ball.setChallenge(controller.getBlockPos());
    }

    /// A ball has hit a block. Returns whether the hit scored for the challenge noted on the ball.
    public static boolean hit(ServerLevel level, BallEntity ball, BlockPos pos, BlockState state, int power) {
        BlockPos at = ball.challenge();
        // An unloaded position scores nothing instead of loading the chunk.
        if (at == null || !level.isLoaded(at)) return false;

        // The block there must still be a controller, and score() checks the thrower against its
        // running player.
        return level.getBlockEntity(at) instanceof ChallengeControllerBlockEntity controller && controller.score(
                level,
                ball,
                pos,
                state,
                power
        );
    }
}
