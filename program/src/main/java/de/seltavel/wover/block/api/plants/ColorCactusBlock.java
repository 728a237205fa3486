/*
 * A cactus-style plant built as a stack of the same block, with an AGE counter on each block.
 * Random ticks raise AGE until the block sprouts a new one above, and growth stops once the column
 * is three tall. Placement forbids solid or lava neighbours on the four horizontal sides, then
 * defers to the inherited support check. On the server, entities inside take one point of cactus
 * damage per call.
 */
package de.seltavel.wover.block.api.plants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cactus-like bush. Grows upward on random ticks up to {@value #MAX_HEIGHT}
 * blocks, cannot stand next to solid blocks or lava, hurts entities inside it
 * with cactus damage and does not respond to bonemeal.
 */
public class ColorCactusBlock extends BushBlock {

    /**
     * AGE counts growth steps from 0 to 15 and drops back to 0 each time a block is added above.
     */
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 15);
    private static final int MAX_HEIGHT = 3;

    /**
     * The outline covers pixels 2 to 14 horizontally at full height, while the collision box stops
     * one pixel lower, at 15/16.
     */
    private static final VoxelShape SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 16.0, 14.0);
    private static final VoxelShape COLLISION = Block.box(2.0, 0.0, 2.0, 14.0, 15.0, 14.0);

    public ColorCactusBlock(BlockBehaviour.Properties props) {
        super(props);
        this.registerDefaultState(this.defaultBlockState().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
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

    @Override
    protected VoxelShape getCollisionShape(
            final BlockState blockState,
            final BlockGetter blockGetter,
            final BlockPos blockPos,
            final CollisionContext collisionContext
    ) {
        return COLLISION;
    }

    @Override
    protected boolean canSurvive(
            final BlockState blockState,
            final LevelReader levelReader,
            final BlockPos blockPos
    ) {
        // Cactus logic: no side may touch a solid block or lava.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState neighbor = levelReader.getBlockState(blockPos.relative(d));
            // Both the neighbouring block and the fluid at that spot are checked, so lava counts
            // even when its block is not solid.
            if (neighbor.isSolid() || levelReader.getFluidState(blockPos.relative(d)).is(FluidTags.LAVA)) {
                return false;
            }
        }
        return super.canSurvive(blockState, levelReader, blockPos);
    }

    @Override
    protected void randomTick(
            final BlockState blockState,
            final ServerLevel serverLevel,
            final BlockPos blockPos,
            final RandomSource random
    ) {
        BlockPos above = blockPos.above();
        // Only the top of a column grows, because any block with something other than air above it
        // returns here.
        if (!serverLevel.isEmptyBlock(above)) return;

        int height = 1;
        // Counts this block plus identical blocks directly beneath it, up to MAX_HEIGHT. With one
        // cactus below, height is 2 and the block may grow; with two below, height reaches 3 and
        // growth stops, so a column never exceeds three.
        while (height < MAX_HEIGHT && serverLevel.getBlockState(blockPos.below(height)).is(this)) {
            height++;
        }
        if (height >= MAX_HEIGHT) return;

        int age = blockState.getValue(AGE);
        if (age >= 15) {
            // At age 15 the new block goes above at default age 0, and this block's counter
            // restarts at 0 for the next step.
            serverLevel.setBlockAndUpdate(above, this.defaultBlockState());
            serverLevel.setBlock(blockPos, blockState.setValue(AGE, 0), 260);
        } else {
            serverLevel.setBlock(blockPos, blockState.setValue(AGE, age + 1), 260);
        }
    }

    @Override
    protected void entityInside(
            final BlockState blockState,
            final Level level,
            final BlockPos blockPos,
            final Entity entity,
            final InsideBlockEffectApplier insideBlockEffectApplier,
            final boolean intersects
    ) {
        // Hurt entities inside with cactus damage on the server.
        if (level instanceof ServerLevel serverLevel) {
            // One damage point is dealt on every call while the entity is inside, with no cooldown
            // kept here; client levels skip this.
            entity.hurtServer(serverLevel, level.damageSources().cactus(), 1.0F);
        }
    }

    @Override
    public boolean isValidBonemealTarget(
            final LevelReader levelReader,
            final BlockPos blockPos,
            final BlockState blockState,
            final BonemealSource bonemealSource
    ) {
        // Bonemeal is refused outright, so growth comes only from random ticks.
        return false;
    }

    @Override
    protected boolean isPathfindable(final BlockState blockState, final PathComputationType pathComputationType) { return false; }
}
