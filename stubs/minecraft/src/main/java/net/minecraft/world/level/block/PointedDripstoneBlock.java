// Stand-in for Minecraft (not served from Maven Central): pointed dripstone on its base block, with the lookup of a column's tip.
// No thickness, growth or fluid drips into cauldrons.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class PointedDripstoneBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<Direction> TIP_DIRECTION = BlockStateProperties.VERTICAL_DIRECTION;

    public PointedDripstoneBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.VERTICAL_DIRECTION, BlockStateProperties.WATERLOGGED);
    }

    /**
     * The tip of the column that the block at pos belongs to: its last block of this kind pointing the same way, at most
     * maxSearchLength blocks on along the tip direction; null when the column goes on further. Without thicknesses, the last
     * block of a column is its tip (the game's lookup, which is private there).
     */
    protected static BlockPos findTip(BlockState state, LevelAccessor level, BlockPos pos, int maxSearchLength) {
        Direction direction = state.getValue(TIP_DIRECTION);
        BlockPos tip = pos;
        for (int i = 0; i < maxSearchLength; i++) {
            BlockState next = level.getBlockState(tip.relative(direction));
            if (!next.is(state.getBlock()) || next.getValue(TIP_DIRECTION) != direction) return tip;
            tip = tip.relative(direction);
        }
        return null;
    }
}
