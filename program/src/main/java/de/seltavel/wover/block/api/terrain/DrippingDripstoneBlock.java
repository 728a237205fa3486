package de.seltavel.wover.block.api.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Pointed dripstone that drips into the {@link FilledCauldronBlock} below it, on the vanilla dripstone block. */
public class DrippingDripstoneBlock extends PointedDripstoneBlock {
    /** How far a drip falls from the tip, and how long a column may be, as for the game's dripstone. */
    private static final int REACH = 11;

    public DrippingDripstoneBlock(BlockBehaviour.Properties properties) {
        super(Blocks.DRIPSTONE_BLOCK.defaultBlockState(), properties);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return state.getValue(TIP_DIRECTION) == Direction.DOWN;
    }

    /** The top of a hanging column drips from its tip into the first block below that is not air. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(TIP_DIRECTION) != Direction.DOWN || level.getBlockState(pos.above()).is(this)) return;
        BlockPos tip = findTip(state, level, pos, REACH);
        if (tip == null) return;
        BlockPos below = tip.below();
        for (int i = 1; i < REACH && level.getBlockState(below).isAir(); i++) below = below.below();
        FilledCauldronBlock.receiveDrip(this, level, below);
    }
}
