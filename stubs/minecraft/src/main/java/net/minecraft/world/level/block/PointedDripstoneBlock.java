// Stand-in for Minecraft (not served from Maven Central): pointed dripstone on its base block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class PointedDripstoneBlock extends Block implements SimpleWaterloggedBlock {
    public PointedDripstoneBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.VERTICAL_DIRECTION, BlockStateProperties.WATERLOGGED);
    }
}
