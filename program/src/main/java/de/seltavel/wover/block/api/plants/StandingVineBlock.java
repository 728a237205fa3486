/*
 * Keeps the vine in place only while the block straight below is this same block or has a sturdy
 * upward face, so a column of these vines rises from one anchor at its foot.
 */
package de.seltavel.wover.block.api.plants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A vine growing up from the block below it, or from another of its kind. */
public class StandingVineBlock extends Block {
    public StandingVineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState support = level.getBlockState(below);
        // Comparing blocks rather than states lets any state of this block act as support. The
        // sturdy test asks about the face of the lower block that points up at this one.
        return support.getBlock() == this || support.isFaceSturdy(level, below, Direction.UP);
    }
}
