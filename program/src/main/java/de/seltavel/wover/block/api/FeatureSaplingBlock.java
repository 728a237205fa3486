/*
 * A sapling whose STAGE state goes from 0 to 1 on its first advance and grows on the next. Random
 * ticks advance it with a 1 in 7 chance, and bonemeal with a 45% chance. Growing first tries the
 * mega feature on each 2x2 square of these saplings containing this position, then falls back to
 * the single feature. A failed attempt puts the saplings back. Features are callbacks that report
 * success.
 */
package de.seltavel.wover.block.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

/**
 * A sapling that grows into a feature: it ripens in two stages (random ticks or bonemeal), then places its feature.
 * Four of them in a square grow the mega feature, when it has one.
 */
public class FeatureSaplingBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    /** Places a feature at a position; false when it could not. */
    @FunctionalInterface
    public interface FeatureSupplier {
        /**
         * Returning false makes the sapling restore the blocks it cleared.
         */
        boolean grow(ServerLevel level, BlockPos pos, BlockState state, RandomSource random);
    }

    private final FeatureSupplier feature;
    /**
     * When null, no 2x2 square is looked for.
     */
    private final @Nullable FeatureSupplier megaFeature;
    private final boolean onAnySoil;

    public FeatureSaplingBlock(BlockBehaviour.Properties properties, FeatureSupplier feature,
                               @Nullable FeatureSupplier megaFeature, boolean onAnySoil) {
        super(properties);
        this.feature = feature;
        this.megaFeature = megaFeature;
        this.onAnySoil = onAnySoil;
        this.registerDefaultState(this.stateDefinition.any().setValue(STAGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Without onAnySoil, any non-air block below is enough.
        return onAnySoil || !level.getBlockState(pos.below()).isAir();
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // On average, one advance every 7 random ticks.
        if (random.nextInt(7) == 0) advanceTree(level, pos, state, random);
    }

    /** Ripens the sapling, or grows it once it is ripe. */
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            // Stage 1 only marks the sapling ripe; nothing is placed yet.
            level.setBlock(pos, state.setValue(STAGE, 1), Block.UPDATE_INVISIBLE);
        } else {
            grow(level, pos, state, random);
        }
    }

    private void grow(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (megaFeature != null) {
            // dx and dz from -1 to 0 give the four corners whose 2x2 squares include pos. Example:
            // pos (10, 64, 10) first tries corner (9, 64, 9), which covers x and z 9 to 10.
            for (int dx = -1; dx <= 0; dx++) {
                for (int dz = -1; dz <= 0; dz++) {
                    BlockPos corner = pos.offset(dx, 0, dz);
                    if (isSquare(level, corner)) {
                        BlockState air = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
                        // All four are cleared to air before the feature runs. The feature gets
                        // the corner, not pos.
                        for (BlockPos p : BlockPos.betweenClosed(corner, corner.offset(1, 0, 1))) level.setBlock(p, air, Block.UPDATE_INVISIBLE);
                        if (megaFeature.grow(level, corner, state, random)) return;
                        // On failure, the four positions are set back to this sapling's state, and
                        // the next corner is tried.
                        for (BlockPos p : BlockPos.betweenClosed(corner, corner.offset(1, 0, 1))) level.setBlock(p, state, Block.UPDATE_INVISIBLE);
                    }
                }
            }
        }
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_INVISIBLE);
        // The same clear-then-restore applies to the single feature at pos.
        if (!feature.grow(level, pos, state, random)) level.setBlock(pos, state, Block.UPDATE_INVISIBLE);
    }

    private boolean isSquare(ServerLevel level, BlockPos corner) {
        for (BlockPos p : BlockPos.betweenClosed(corner, corner.offset(1, 0, 1))) {
            // Compares blocks only, so saplings at any stage count.
            if (level.getBlockState(p).getBlock() != this) return false;
        }
        return true;
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        // Even a ripe sapling accepts bonemeal.
        return true;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return random.nextFloat() < 0.45F;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        // A successful bonemeal does exactly one advance, the same as a random tick.
        advanceTree(level, pos, state, random);
    }
}
