// Stand-in for Minecraft (not served from Maven Central): the baked model of each block state.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.block.state.BlockState;

public class BlockModelSet {
    /** The model of the state; the stand-in has no baked geometry, so a model only prepares render states to show its block. */
    public BlockStateModel get(BlockState state) {
        return (renderState, blockState, context, seed) -> renderState.set(blockState, seed);
    }

    /** A block state's model. */
    @FunctionalInterface
    public interface BlockStateModel {
        void update(BlockModelRenderState renderState, BlockState state, BlockDisplayContext context, long seed);
    }
}
