// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a block state (BlockState).
package net.minecraft;

import net.minecraft.world.level.block.state.BlockState;

public final class class_2680 {
    private final BlockState state;

    private class_2680(BlockState state) {
        this.state = state;
    }

    public static class_2680 of(BlockState state) {
        return new class_2680(state);
    }

    public BlockState unwrap() {
        return state;
    }
}
