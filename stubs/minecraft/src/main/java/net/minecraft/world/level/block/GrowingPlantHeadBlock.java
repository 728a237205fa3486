// Stand-in for Minecraft (not served from Maven Central): the growing tip of a plant such as kelp.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public abstract class GrowingPlantHeadBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_25;

    protected GrowingPlantHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /** A new tip of a random age. */
    public BlockState getStateForPlacement(net.minecraft.util.RandomSource random) {
        return defaultBlockState().setValue(AGE, random.nextInt(25));
    }

    protected abstract Block getBodyBlock();

    protected abstract boolean canGrowInto(BlockState state);
}
