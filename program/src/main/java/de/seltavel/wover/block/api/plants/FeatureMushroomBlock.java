/*
 * A small plant that replaces itself with a feature, either when bonemeal succeeds with
 * bonemealChance or on random ticks with growthChance. Both paths end in growMushroom, which
 * clears the spot and asks the feature supplier to grow there. If the feature fails, growMushroom
 * puts the plant back. Support comes from this block's SurvivesOnTrait rule, or from any
 * solid-rendering surface when no rule is set.
 */
package de.seltavel.wover.block.api.plants;

import de.seltavel.wover.block.api.FeatureSaplingBlock;
import de.seltavel.wover.block.api.classify.SurvivesOnTrait;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Mushroom that grows a feature on bonemeal, or with a chance on each
 * random tick.
 */
public class FeatureMushroomBlock extends VegetationBlock implements BonemealableBlock {

    /**
     * A column 6 pixels wide, centred in the block and 6 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.column(6.0, 0.0, 6.0);

    private final FeatureSaplingBlock.FeatureSupplier feature;
    private final float bonemealChance;
    private final float growthChance;

    public FeatureMushroomBlock(
            BlockBehaviour.Properties properties,
            FeatureSaplingBlock.FeatureSupplier feature,
            float bonemealChance,
            float growthChance
    ) {
        super(properties);
        this.feature = feature;
        this.bonemealChance = bonemealChance;
        this.growthChance = growthChance;
    }

    @Override
    protected VoxelShape getShape(
            final BlockState blockState,
            final BlockGetter blockGetter,
            final BlockPos blockPos,
            final CollisionContext collisionContext
    ) {
        return SHAPE;
    }

    /**
     * Consult the SURVIVES_ON trait; fall back to any solid-rendering
     * surface when unset.
     */
    @Override
    protected boolean mayPlaceOn(
            final BlockState blockState,
            final BlockGetter blockGetter,
            final BlockPos blockPos
    ) {
        // The state and position given here belong to the supporting block below the plant.
        return SurvivesOnTrait.TYPE.get(this)
                .map(rule -> rule.test(blockGetter, blockPos, blockState))
                .orElseGet(blockState::isSolidRender);
    }

    @Override
    protected void randomTick(
            final BlockState state,
            final ServerLevel serverLevel,
            final BlockPos blockPos,
            final RandomSource r
    ) {
        // The positive check keeps a growthChance of zero from ever firing; 0.05 grows on about
        // one random tick in twenty. The result of growMushroom is ignored here.
        if (growthChance > 0.0f && r.nextFloat() < growthChance) {
            growMushroom(serverLevel, blockPos, state, r);
        }
    }

    public boolean growMushroom(
            ServerLevel serverLevel,
            BlockPos blockPos,
            BlockState blockState,
            RandomSource random
    ) {
        // The plant is swapped for the block form of the fluid it holds, or air when dry, so the
        // feature sees an open spot and a submerged mushroom leaves its water behind.
        BlockState empty = serverLevel.getFluidState(blockPos).createLegacyBlock();
        serverLevel.setBlock(blockPos, empty, 4);
        if (feature.grow(serverLevel, blockPos, blockState, random)) {
            // If the feature left the cleared state untouched here, clients are sent the change
            // explicitly.
            if (serverLevel.getBlockState(blockPos) == empty) {
                serverLevel.sendBlockUpdated(blockPos, blockState, empty, 2);
            }

            return true;
        } else {
            // On failure the original plant state is written back, and false tells the caller that
            // nothing grew.
            serverLevel.setBlock(blockPos, blockState, 4);
            return false;
        }
    }

    @Override
    public boolean isValidBonemealTarget(
            final LevelReader levelReader,
            final BlockPos blockPos,
            final BlockState blockState,
            final BonemealSource bonemealSource
    ) {
        // Bonemeal is accepted only on the server and only when the position eight blocks up is
        // still inside the build height, so plants right under the world's top are rejected.
        return levelReader instanceof ServerLevel && levelReader.isInsideBuildHeight(blockPos.above(8));
    }

    @Override
    public boolean isBonemealSuccess(
            final Level level,
            final RandomSource random,
            final BlockPos blockPos,
            final BlockState blockState,
            final BonemealSource bonemealSource
    ) {
        // bonemealChance is a per-use probability: 0 never succeeds, and 1 or more always does,
        // since nextFloat stays below 1.
        return random.nextFloat() < bonemealChance;
    }

    @Override
    public void performBonemeal(
            final ServerLevel serverLevel,
            final RandomSource random,
            final BlockPos blockPos,
            final BlockState blockState,
            final BonemealSource bonemealSource
    ) {
        growMushroom(serverLevel, blockPos, blockState, random);
    }
}
