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
 * How a {@link BlockState} may be oriented for a placement and when it fits the fluid of its spot.
 */
final class DecorationStates {
    private DecorationStates() {}

    @Nullable
    private static BooleanProperty faceProperty(BlockState state, Direction d) {
        // A face property is a boolean property named after a direction, such as north or up.
        return state.getBlock().getStateDefinition().getProperty(d.getName()) instanceof BooleanProperty b ? b : null;
    }

    /** Lichen-like blocks: each contact places a face and several faces combine to one state. */
    static boolean isMultiface(BlockState state) {
        // Any block with such a property counts, whatever kind of block it is.
        for (Direction d : Direction.values()) {
            if (faceProperty(state, d) != null) return true;
        }
        return false;
    }

    /** Doors, tall plants: the lower part is placed and the upper part follows. */
    static boolean isTwoTall(BlockState state) {
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.getBlock() instanceof TwoHighPlant;
    }

    /**
     * Whether the state belongs into the spot's fluid: a {@link LiquidBlockContainer} that is no
     * {@link SimpleWaterloggedBlock} only in water, anything else in dry spots, and in water only
     * waterloggable states.
     */
    static boolean fitsFluid(BlockState state, FluidState fluid) {
        // Flowing water counts as water here.
        var water = fluid.getType() == Fluids.WATER || fluid.getType() == Fluids.FLOWING_WATER;
        // Containers that cannot be waterlogged fit only in water, whether flowing or source.
        if (state.getBlock() instanceof LiquidBlockContainer && !(state.getBlock() instanceof SimpleWaterloggedBlock)) {
            return water;
        }
        if (fluid.isEmpty()) return true;
        // Any other fluid rejects the state, and so does water when the state lacks WATERLOGGED.
        return water && state.hasProperty(BlockStateProperties.WATERLOGGED);
    }

    /** The state adjusted to the spot's fluid, where that property exists. */
    static BlockState withFluid(BlockState state, FluidState fluid) {
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            // Only a source fluid waterlogs; a flowing one leaves the state unwaterlogged.
            return state.setValue(BlockStateProperties.WATERLOGGED, !fluid.isEmpty() && fluid.isSource());
        }
        return state;
    }

    /**
     * The state oriented for carrier sides. All {@link Direction}s point from the block towards its
     * carrier. Multiface blocks take the whole set (null when no face property was set), one-face
     * blocks the first carrier, states without those properties stay unchanged.
     */
    @Nullable
    static BlockState orient(BlockState state, Collection<Direction> carriers) {
        // carriers must not be empty, since next() throws on an empty collection. One-face blocks
        // use only this first carrier, so iteration order decides.
        var toCarrier = carriers.iterator().next();
        var out = toCarrier.getOpposite();
        if (isMultiface(state)) {
            var result = state;
            var any = false;
            for (Direction c : carriers) {
                var p = faceProperty(state, c);
                if (p != null) {
                    // Faces the state already had stay set; carrier faces are only added.
                    result = result.setValue(p, true);
                    any = true;
                }
            }
            return any ? result : null;
        }
        var result = state;
        if (result.hasProperty(BlockStateProperties.FACING)) {
            // Only directions FACING allows.
            if (!BlockStateProperties.FACING.getPossibleValues().contains(out)) return null;
            result = result.setValue(BlockStateProperties.FACING, out);
        } else if (result.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && out.getAxis().isHorizontal()) {
            result = result.setValue(BlockStateProperties.HORIZONTAL_FACING, out);
        }
        if (result.hasProperty(BlockStateProperties.ATTACH_FACE)) {
            // Example: a carrier below gives FLOOR, one above gives CEILING, and any side gives
            // WALL.
            result = result.setValue(BlockStateProperties.ATTACH_FACE, toCarrier == Direction.DOWN
                    ? AttachFace.FLOOR
                    : toCarrier == Direction.UP ? AttachFace.CEILING : AttachFace.WALL);
        }
        return result;
    }

    /**
     * Pass two-tall states only: for a state without DOUBLE_BLOCK_HALF that is no TwoHighPlant,
     * setValue throws.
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
