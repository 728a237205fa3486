// Stand-in for Minecraft (not served from Maven Central): what a game test is handed: its level and its place (test
// positions are relative to the origin). The host ticks the server and calls tick() until the test is done or out of time.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private Runnable successCheck;
    private boolean succeeded;
    private RuntimeException failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin.immutable();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public BlockState getBlockState(BlockPos relative) {
        return level.getBlockState(absolutePos(relative));
    }

    public GameTestAssertException assertionException(Component message) {
        return new GameTestAssertException(message);
    }

    public void succeed() {
        succeeded = true;
    }

    /** The test succeeds on the first tick at which the check does not throw. */
    public void succeedWhen(Runnable check) {
        successCheck = check;
    }

    /**
     * The host's check after a tick: true once the test succeeded. With {@code last}, a check that still throws
     * fails the test with its message.
     */
    public boolean tick(boolean last) {
        if (succeeded) return true;
        if (successCheck == null) return false;
        try {
            successCheck.run();
            succeeded = true;
        } catch (RuntimeException e) {
            if (last) failure = e;
        }
        return succeeded;
    }

    /** Why the test failed at its last tick, or null. */
    public RuntimeException failure() {
        return failure;
    }
}
