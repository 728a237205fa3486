/*
 * The growing top of a kelp column that lives in a configurable fluid instead of water. It grows
 * only into source blocks of its HeldFluid and can be placed only in full blocks of that fluid. It
 * always reports that fluid's source as its fluid state, and it finds its body block in the block
 * registry by id.
 */
package de.seltavel.wover.block.api.plants;

import de.seltavel.wover.block.api.fluid.HeldFluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

public class UnderwaterKelpBlock extends KelpBlock {
    public UnderwaterKelpBlock(final BlockBehaviour.Properties properties, HeldFluid fluid, Identifier bodyId) {
        super(properties);
        this.fluid = fluid;
        this.bodyId = bodyId;
    }

    public HeldFluid heldFluid() { return fluid; }

    @Override
    protected boolean canGrowInto(final BlockState blockState) {
        return this.fluid.isBlock(blockState) && blockState.getFluidState().isSource();
    }

    private final HeldFluid fluid;

    private final Identifier bodyId;
    private Block body;

    @Override
    protected Block getBodyBlock() {
        if (this.body == null) {
            // The body is looked up by bodyId and cached in body after the first lookup.
            body = BuiltInRegistries.BLOCK.getValue(bodyId);
        }
        return body;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext blockPlaceContext) {
        final FluidState fluidState = blockPlaceContext.getLevel().getFluidState(blockPlaceContext.getClickedPos());
        if (this.fluid.is(fluidState) && fluidState.isFull()) {
            final BlockState blockState = blockPlaceContext.getLevel()
                    .getBlockState(blockPlaceContext.getClickedPos().above());
            // If the block above already belongs to this kelp, the new block becomes body so the
            // column stays joined; otherwise a fresh head state is drawn using the level's random.
            return !blockState.is(this) && !blockState.is(this.getBodyBlock())
                    ? this.getStateForPlacement(blockPlaceContext.getLevel().getRandom())
                    : this.getBodyBlock().defaultBlockState();
        } else {
            // Returning null refuses placement anywhere outside a full block of the held fluid.
            return null;
        }
    }

    @Override
    protected FluidState getFluidState(final BlockState blockState) {
        return this.fluid.source();
    }
}
