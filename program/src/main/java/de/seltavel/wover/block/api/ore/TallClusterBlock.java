/*
 * A two-block-high variant of SparklingClusterBlock that adds the boolean TOP to the inherited
 * states to tell the halves apart. Placement is refused unless the block above can be replaced.
 * After placement, setPlacedBy writes the upper half above. Breaking either half removes its
 * partner when the partner is still this block.
 */
package de.seltavel.wover.block.api.ore;

import de.seltavel.wover.block.api.TwoHighPlant;
import de.seltavel.wover.block.api.fluid.HeldFluid;
import de.seltavel.wover.block.api.plants.AmbientSparkles;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A sparkling cluster two blocks high: the lower half carries {@code top=false}, the upper {@code top=true}. */
public class TallClusterBlock extends SparklingClusterBlock implements TwoHighPlant {
    public static final BooleanProperty TOP = BooleanProperty.create("top");

    public TallClusterBlock(BlockBehaviour.Properties properties, HeldFluid fluid, AmbientSparkles sparkles) {
        // The numbers 7 and 10 go unchanged to the SparklingClusterBlock constructor.
        super(7, 10, properties, fluid, sparkles);
        // Builds on the inherited default state, so the superclass's properties keep their
        // defaults. TOP=false makes the default the lower half.
        this.registerDefaultState(this.defaultBlockState().setValue(TOP, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call must come first. Without it, the inherited properties would not exist on
        // these states, and setting them would throw.
        super.createBlockStateDefinition(builder);
        builder.add(TOP);
    }

    @Override
    public BlockState lowerHalf(BlockState state) {
        return state.setValue(TOP, false);
    }

    @Override
    public BlockState upperHalf(BlockState state) {
        return state.setValue(TOP, true);
    }

    @Override
    public boolean isUpperHalf(BlockState state) {
        return state.getValue(TOP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // A null result from the superclass, or a non-replaceable block above the clicked
        // position, cancels placement by returning null.
        if (state == null || !context.getLevel().getBlockState(context.getClickedPos().above()).canBeReplaced(context)) return null;
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Runs after the lower half is placed. The upper half copies every other property of the
        // placed state and differs only in TOP.
        level.setBlock(pos.above(), upperHalf(state), Block.UPDATE_ALL);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The partner is below the upper half and above the lower half.
        BlockPos other = state.getValue(TOP) ? pos.below() : pos.above();
        // Only a partner that is still this block is removed. removeBlock clears it without
        // spawning drops, then the superclass handles the broken half.
        if (level.getBlockState(other).getBlock() == this) level.removeBlock(other, false);
        return super.playerWillDestroy(level, pos, state, player);
    }
}
