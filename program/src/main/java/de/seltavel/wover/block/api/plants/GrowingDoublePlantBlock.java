/*
 * A two-block plant whose AGE, kept on both halves, rises from 0 to MAX_AGE. Only the lower half
 * random-ticks, and it advances on a one-in-GROWTH_CHANCE roll. Bonemeal on either half grows the
 * lower half until it reaches full age, then hands over to the parent's bonemeal behaviour.
 */
package de.seltavel.wover.block.api.plants;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Waterloggable double plant whose age advances on random ticks and on
 * bonemeal.
 */
public class GrowingDoublePlantBlock extends WaterloggableDoublePlantBlock {

    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    public static final int MAX_AGE = 3;
    /**
     * Used as the bound for nextInt, so growth happens on about one random tick in five.
     */
    public static final int GROWTH_CHANCE = 5;

    public GrowingDoublePlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AGE);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Top halves and fully grown plants are left out of random ticking, so randomTick runs
        // only for growing lower halves.
        return !state.getValue(TOP) && state.getValue(AGE) < MAX_AGE;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(TOP) || state.getValue(AGE) >= MAX_AGE) return;
        if (random.nextInt(GROWTH_CHANCE) != 0) return;
        grow(level, pos, state);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader reader, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    @Override
    public void performBonemeal(
            ServerLevel level,
            RandomSource random,
            BlockPos pos,
            BlockState state,
            BonemealSource source
    ) {
        // Either half may be bonemealed, so the lower position is worked out from TOP and the age
        // change always starts at the bottom.
        BlockPos lower = state.getValue(TOP) ? pos.below() : pos;
        BlockState lowerState = level.getBlockState(lower);
        if (lowerState.getBlock() == this && lowerState.getValue(AGE) < MAX_AGE) {
            grow(level, lower, lowerState);
        } else {
            // Reached when the lower block is not this plant or is already at MAX_AGE, because
            // bonemeal is always accepted.
            super.performBonemeal(level, random, pos, state, source);
        }
    }

    protected void grow(Level level, BlockPos lower, BlockState state) {
        int newAge = Math.min(MAX_AGE, state.getValue(AGE) + 1);
        // Only the client-update flag is passed, so neighbours get no update for an age change.
        // The upper half then receives the same capped age when it is this block, keeping both
        // halves in step.
        level.setBlock(lower, state.setValue(AGE, newAge), Block.UPDATE_CLIENTS);
        BlockState upper = level.getBlockState(lower.above());
        if (upper.getBlock() == this) {
            level.setBlock(lower.above(), upper.setValue(AGE, newAge), Block.UPDATE_CLIENTS);
        }
    }
}
