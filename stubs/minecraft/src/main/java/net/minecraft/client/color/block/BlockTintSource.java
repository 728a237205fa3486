// Stand-in for Minecraft (not served from Maven Central): the tint colour of a block, by its state (and, in the level, its place).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);

    /** The colour of the block at a place in the level; by default the same everywhere. */
    default int colorAt(BlockState state, BlockPos pos) {
        return color(state);
    }
}
