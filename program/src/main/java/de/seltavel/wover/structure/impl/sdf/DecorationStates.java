package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.block.api.TwoHighPlant;

import java.util.Collection;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * Block state helpers for decorations: orientation towards carriers, fluid
 * fit and the halves of two-tall plants.
 */
final class DecorationStates {
    private DecorationStates() {
    }

    @Nullable
    private static BooleanProperty faceProperty(BlockState state, Direction d) {
        // The property is looked up by the direction's name; a property of that name that is not
        // boolean counts as absent.
        return state.getBlock().getStateDefinition().getProperty(d.getName())
                instanceof BooleanProperty b ? b : null;
    }

    /**
     * Whether the block has a boolean property named after a direction, like
     * vines or glow lichen. Only the properties count, not the block class.
     */
    static boolean isMultiface(BlockState state) {
        for (Direction d : Direction.values()) {
            if (faceProperty(state, d) != null) return true;
        }
        return false;
    }

    /**
     * Two blocks tall: has {@code DOUBLE_BLOCK_HALF} or is a
     * {@link TwoHighPlant}.
     */
    static boolean isTwoTall(BlockState state) {
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.getBlock() instanceof TwoHighPlant;
    }

    /**
     * Whether the state can stand in the fluid: liquid containers that are
     * not waterloggable only in water, anything else in no fluid, and
     * waterloggable blocks in water.
     */
    static boolean fitsFluid(BlockState state, FluidState fluid) {
        // Both source and flowing water count as water.
        boolean water = fluid.getType() == Fluids.WATER || fluid.getType() == Fluids.FLOWING_WATER;
        // Containers of this kind are checked before the empty-fluid test, so they never fit in
        // air.
        if (state.getBlock() instanceof LiquidBlockContainer
                && !(state.getBlock() instanceof SimpleWaterloggedBlock)) {
            return water;
        }
        if (fluid.isEmpty()) return true;
        return water && state.hasProperty(BlockStateProperties.WATERLOGGED);
    }

    static BlockState withFluid(BlockState state, FluidState fluid) {
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            // Only a source fluid sets waterlogged; flowing fluid or no fluid clears it.
            return state.setValue(BlockStateProperties.WATERLOGGED, !fluid.isEmpty() && fluid.isSource());
        }
        return state;
    }

    /**
     * Attaches the state to its carriers: a multiface block gets the matching
     * face properties, any other block faces away from the first carrier.
     * Returns null if the block cannot attach that way.
     */
    @Nullable
    static BlockState orient(BlockState state, Collection<Direction> carriers) {
        // carriers must not be empty, or next() throws. The first carrier in iteration order
        // decides the facing.
        Direction toCarrier = carriers.iterator().next();
        Direction out = toCarrier.getOpposite();
        if (isMultiface(state)) {
            BlockState result = state;
            boolean any = false;
            for (Direction c : carriers) {
                BooleanProperty p = faceProperty(state, c);
                if (p != null) {
                    result = result.setValue(p, true);
                    any = true;
                }
            }
            // Null when none of the carriers has a matching face property.
            return any ? result : null;
        }

        BlockState result = state;
        if (result.hasProperty(BlockStateProperties.FACING)) {
            if (!BlockStateProperties.FACING.getPossibleValues().contains(out)) return null;
            result = result.setValue(BlockStateProperties.FACING, out);
        } else if (result.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && out.getAxis().isHorizontal()) {
            result = result.setValue(BlockStateProperties.HORIZONTAL_FACING, out);
        }
        if (result.hasProperty(BlockStateProperties.ATTACH_FACE)) {
            // For example, a carrier below gives FLOOR, one above gives CEILING, and any side
            // gives WALL.
            result = result.setValue(BlockStateProperties.ATTACH_FACE,
                    toCarrier == Direction.DOWN ? AttachFace.FLOOR
                            : toCarrier == Direction.UP ? AttachFace.CEILING
                            : AttachFace.WALL);
        }
        return result;
    }

    /**
     * Halves of a two-tall plant; a {@link TwoHighPlant} sets them itself.
     */
    static BlockState lowerHalf(BlockState state) {
        if (state.getBlock() instanceof TwoHighPlant plant) return plant.lowerHalf(state);
        return state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
    }

    static BlockState upperHalf(BlockState lower) {
        if (lower.getBlock() instanceof TwoHighPlant plant) return plant.upperHalf(lower);
        return lower.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
    }
}
