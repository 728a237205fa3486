package de.seltavel.wover.block.api.plants;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LeafLitterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Leaf litter that floats on lily-pad supporting fluids or blocks instead
 * of resting on solid ground.
 */
public class FloatingLitterBlock extends LeafLitterBlock {
    public FloatingLitterBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean mayPlaceOn(BlockState blockState, BlockGetter blockGetter, BlockPos blockPos) {
        // Here blockState and blockPos describe the supporting block below.
        return floatsOn(blockState, blockGetter, blockPos);
    }

    @Override
    protected boolean canSurvive(BlockState blockState, LevelReader levelReader, BlockPos blockPos) {
        // Same test as placement, applied to the block below.
        BlockPos below = blockPos.below();
        return floatsOn(levelReader.getBlockState(below), levelReader, below);
    }

    /**
     * Returns true when {@code support} can host a flat floating plant:
     * its fluid or its block must carry the {@code supports_lily_pad} tag,
     * and there must be no fluid above it.
     */
    public static boolean floatsOn(BlockState support, BlockGetter levels, BlockPos supportPos) {
        // Either the fluid's tag or the block's tag is enough.
        boolean floats = levels.getFluidState(supportPos).is(FluidTags.SUPPORTS_LILY_PAD)
                || support.is(BlockTags.SUPPORTS_LILY_PAD);
        // The litter's own position must hold no fluid, so it sits on the surface and never under
        // it.
        boolean airAbove = levels.getFluidState(supportPos.above()).is(Fluids.EMPTY);
        return floats && airAbove;
    }
}
