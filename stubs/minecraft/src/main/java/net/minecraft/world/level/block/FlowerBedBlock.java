// Stand-in for Minecraft (not served from Maven Central): a flower bed, one to four flowers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FlowerBedBlock extends VegetationBlock implements SegmentableBlock {
    public FlowerBedBlock(BlockBehaviour.Properties properties, int maxSegments) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.FLOWER_AMOUNT);
    }
}
