/*
 * A plain block that must stand on suitable ground. canSurvive looks at the block beneath, using
 * this block's SurvivesOnTrait rule when one is set and otherwise accepting any block that cannot
 * be replaced. updateShape turns the block into air once the ground below changes and no longer
 * qualifies.
 */
package de.seltavel.wover.block.api.plants;

import de.seltavel.wover.block.api.classify.SurvivesOnTrait;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class StandingPlantBlock extends Block {
    public StandingPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean canSurvive(BlockState blockState, LevelReader levelReader, BlockPos blockPos) {
        BlockPos groundPos = blockPos.below();
        return isGround(levelReader, groundPos, levelReader.getBlockState(groundPos));
    }

    protected boolean isGround(LevelReader levelReader, BlockPos pos, BlockState blockState) {
        // Without a trait rule, ground is anything not replaceable, so air and other replaceable
        // states fail.
        return SurvivesOnTrait.TYPE.get(this)
                .map(t -> t.test(levelReader, pos, blockState))
                .orElseGet(() -> !blockState.canBeReplaced());
    }

    @Override
    @NotNull
    protected BlockState updateShape(
            final BlockState blockState,
            final LevelReader levelReader,
            final ScheduledTickAccess scheduledTickAccess,
            final BlockPos blockPos,
            final Direction direction,
            final BlockPos neighborPos,
            final BlockState neighborState,
            final RandomSource randomSource
    ) {
        // Only changes reported from below trigger this check; neighbours at the sides or on top
        // never remove the block here.
        if (direction == Direction.DOWN && !this.canSurvive(blockState, levelReader, blockPos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(blockState, levelReader, scheduledTickAccess, blockPos, direction, neighborPos, neighborState, randomSource);
    }
}
