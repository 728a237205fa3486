/*
 * A block occupying two positions, where TOP=false marks the lower half and TOP=true the upper
 * half. Placement needs a replaceable block above, and setPlacedBy then writes the upper half
 * there. The upper half survives only on top of this same block. Breaking either half removes the
 * other. Bonemeal on either half always succeeds and drops one item of this block.
 */
package de.seltavel.wover.block.api.plants;

import de.seltavel.wover.block.api.TwoHighPlant;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A plant two blocks high: the lower half carries {@code top=false}, the upper half {@code top=true}. Placing the
 * lower half places the upper one; breaking either half removes the other; bonemeal drops a copy.
 */
public class BaseDoublePlantBlock extends Block implements TwoHighPlant, BonemealableBlock {
    /**
     * TOP is the only property this class adds, so a plain instance has two states.
     */
    public static final BooleanProperty TOP = BooleanProperty.create("top");

    public BaseDoublePlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts from stateDefinition.any() and fixes TOP to false, so a freshly placed block is
        // the lower half.
        this.registerDefaultState(this.stateDefinition.any().setValue(TOP, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Block itself adds no properties, so no super call is made here. Subclasses that add
        // properties must call this method.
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

    /**
     * The lower half always survives. The upper half checks only that the block below is this
     * block, not which half it is.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The upper half stands on its own lower half.
        return !state.getValue(TOP) || level.getBlockState(pos.below()).getBlock() == this;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The upper half needs a replaceable block above the clicked position.
        BlockPos above = context.getClickedPos().above();
        // Returns null to cancel placement, otherwise whatever the superclass's
        // getStateForPlacement returns.
        return context.getLevel().getBlockState(above).canBeReplaced(context) ? super.getStateForPlacement(context) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Writes the upper half above with UPDATE_ALL, so neighbours and clients are notified.
        level.setBlock(pos.above(), upperHalf(state), Block.UPDATE_ALL);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The partner sits below the upper half and above the lower half.
        BlockPos other = state.getValue(TOP) ? pos.below() : pos.above();
        // Removal is skipped when the partner position holds another block. removeBlock clears the
        // partner without spawning its drops.
        if (level.getBlockState(other).getBlock() == this) level.removeBlock(other, false);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        // Every half is a valid target, regardless of position or source.
        return true;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        // Always succeeds, so each bonemeal use reaches performBonemeal.
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        // Drops one item of this block at the used position. The plant itself is left unchanged,
        // so repeated bonemeal keeps dropping copies.
        popResource(level, pos, new ItemStack(this));
    }
}
