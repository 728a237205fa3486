// Stand-in for Minecraft (not served from Maven Central): a snow layer, one to eight sixteenths high per layer.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LAYERS);
    }

    /** Two sixteenths per layer. */
    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level,
                                                                  net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return Block.box(0, 0, 0, 16, state.getValue(BlockStateProperties.LAYERS) * 2, 16);
    }

    /** One layer less than it shows: a single layer does not block. */
    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state, net.minecraft.world.level.BlockGetter level,
                                                                           net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        int layers = state.getValue(BlockStateProperties.LAYERS);
        return layers == 1 ? net.minecraft.world.phys.shapes.Shapes.empty() : Block.box(0, 0, 0, 16, (layers - 1) * 2, 16);
    }
}
