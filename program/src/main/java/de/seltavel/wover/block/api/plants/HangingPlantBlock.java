/*
 * Keeps the plant in place only while the block straight above is this same block or has a sturdy
 * downward face, so a chain of these plants hangs from one anchor at its top.
 */
package de.seltavel.wover.block.api.plants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A plant hanging from the block above it, or from another of its kind. */
public class HangingPlantBlock extends Block {
    public HangingPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos above = pos.above();
        BlockState support = level.getBlockState(above);
        // Comparing blocks rather than states lets any state of this block act as support. The
        // sturdy test asks about the face of the upper block that points down at this one.
        return support.getBlock() == this || support.isFaceSturdy(level, above, Direction.DOWN);
    }
}
