/*
 * Lets the plant report its held fluid's source state as its own fluid, and allows it to stand on
 * any block beneath that is not air.
 */
package de.seltavel.wover.block.api.plants;

import de.seltavel.wover.block.api.fluid.HeldFluid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A plant that lives inside its fluid and holds it. */
public class UnderwaterPlantBlock extends Block {
    private final HeldFluid fluid;

    public UnderwaterPlantBlock(BlockBehaviour.Properties properties, HeldFluid fluid) {
        super(properties);
        this.fluid = fluid;
    }

    public HeldFluid fluid() {
        return fluid;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // The block state is ignored here, so every state of this plant reports the same source
        // fluid.
        return fluid.source();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Any non-air block below is enough, even a fluid block or one without a sturdy top face.
        return !level.getBlockState(pos.below()).isAir();
    }
}
