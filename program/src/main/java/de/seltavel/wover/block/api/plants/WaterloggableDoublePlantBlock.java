/*
 * Adds the WATERLOGGED flag to a two-block plant. Placement sets the flag on the lower half from
 * the fluid at the clicked position. setPlacedBy then writes the upper half with its own flag,
 * taken from the fluid above. getFluidState turns a set flag into a still water source.
 */
package de.seltavel.wover.block.api.plants;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** A double plant that can stand in water. */
public class WaterloggableDoublePlantBlock extends BaseDoublePlantBlock implements SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public WaterloggableDoublePlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The flag starts false, so states built without a placement context hold no water.
        this.registerDefaultState(this.defaultBlockState().setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // A null from the parent means placement is refused, and it is passed on unchanged.
        if (state == null) return null;
        FluidState fluid = context.getLevel().getFluidState(context.getClickedPos());
        // Only a water source type counts. Flowing water reports FLOWING_WATER and lava reports
        // LAVA, so both leave the flag false.
        return state.setValue(WATERLOGGED, fluid.getType() == Fluids.WATER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The upper half holds water only where water stands above, not because the lower half does.
        boolean water = level.getFluidState(pos.above()).getType() == Fluids.WATER;
        // Overwrites the position above with upperHalf(state). The flag copied from the lower half
        // is replaced by the one computed for the upper position, and UPDATE_ALL notifies
        // neighbours and clients.
        level.setBlock(pos.above(), upperHalf(state).setValue(WATERLOGGED, water), Block.UPDATE_ALL);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // States without the flag fall back to the parent's fluid state.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }
}
