/*
 * Lets a cluster block hold one chosen fluid instead of only water, using the vanilla WATERLOGGED
 * property as the flag for holding that HeldFluid. Placement, neighbour updates, filling and
 * bucket pickup all read or write the flag, and whenever it is set the held fluid is ticked. Calls
 * to the parent class pass the state with the flag cleared, so the parent's own water handling
 * never applies.
 */
package de.seltavel.wover.block.api.fluid;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * An {@link AmethystClusterBlock} that can be logged with the fluid it is given.
 */
public class FluidLoggedClusterBlock extends AmethystClusterBlock {
    /**
     * Resolved lazily through HeldFluid, so the fluid need not exist when the block is built.
     */
    private final HeldFluid fluid;

    public FluidLoggedClusterBlock(
            float height,
            float width,
            BlockBehaviour.Properties settings,
            HeldFluid fluid
    ) {
        super(height, width, settings);
        this.fluid = fluid;
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction direction,
            BlockPos neighborPos,
            BlockState neighborState,
            RandomSource random
    ) {
        // A logged block keeps its fluid flowing into changed neighbours by ticking the held fluid
        // with that fluid's own delay, e.g. after 5 game ticks for a WoverFluid with tickRate 5.
        if (state.getValue(WATERLOGGED)) {
            ticks.scheduleTick(pos, fluid.fluid(), fluid.fluid().getTickDelay(level));
        }
        // The parent sees a dry block; trySetValue then copies the original flag onto whatever
        // state it returns and does nothing if that state lacks the property, e.g. when the parent
        // returns air.
        return super
                .updateShape(
                        state.setValue(WATERLOGGED, false),
                        level, ticks, pos,
                        direction, neighborPos, neighborState, random
                )
                .trySetValue(WATERLOGGED, state.getValue(WATERLOGGED));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState placed = super.getStateForPlacement(context);
        // The flag is true only when the clicked position already holds the held fluid, source or
        // flowing, since HeldFluid.is compares with isSame; a null from the parent stays null.
        return placed == null
                ? null
                : placed.setValue(
                        WATERLOGGED,
                        fluid.is(context.getLevel().getFluidState(context.getClickedPos()))
                );
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A logged block reports the held fluid's full source state; a dry one asks the parent
        // with the flag cleared, so it never reports water.
        return state.getValue(WATERLOGGED) ? fluid.source() : super.getFluidState(state.setValue(WATERLOGGED, false));
    }

    @Override
    public boolean canPlaceLiquid(
            @Nullable LivingEntity user,
            BlockGetter level,
            BlockPos pos,
            BlockState state,
            Fluid type
    ) {
        // Only the exact instance from HeldFluid.fluid() is accepted, which for a WoverFluid is
        // the source state.
        return type == fluid.fluid();
    }

    @Override
    public boolean placeLiquid(
            LevelAccessor level,
            BlockPos pos,
            BlockState state,
            FluidState fluidState
    ) {
        // Only a source of the held fluid fills a dry block; a logged block or a flowing state
        // returns false, so the caller keeps its fluid.
        if (!state.getValue(WATERLOGGED) && fluid.is(fluidState) && fluidState.isSource()) {
            // The client only reports success; the state change and tick happen on the server
            // side.
            if (!level.isClientSide()) {
                level.setBlock(pos, state.setValue(WATERLOGGED, true), Block.UPDATE_ALL);
                level.scheduleTick(pos, fluidState.getType(), fluidState.getType().getTickDelay(level));
            }
            return true;
        }
        return false;
    }

    @Override
    public ItemStack pickupBlock(
            @Nullable LivingEntity user,
            LevelAccessor level,
            BlockPos pos,
            BlockState state
    ) {
        if (state.getValue(WATERLOGGED)) {
            level.setBlock(pos, state.setValue(WATERLOGGED, false), Block.UPDATE_ALL);
            // If the cluster cannot stay at this position it is broken with drops, and the bucket
            // is still returned.
            if (!state.canSurvive(level, pos)) {
                level.destroyBlock(pos, true);
            }
            return fluid.bucket();
        }
        // An empty stack tells the caller that no fluid was taken.
        return ItemStack.EMPTY;
    }

    @Override
    public Optional<SoundEvent> getPickupSound() {
        return fluid.fluid().getPickupSound();
    }
}
