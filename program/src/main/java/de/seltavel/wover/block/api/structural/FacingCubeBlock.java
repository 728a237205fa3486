/*
 * Stores a six-way FACING, set at placement so that the front points back toward the placer,
 * including straight up or down. rotate and mirror remap that facing when the block is
 * transformed.
 */
package de.seltavel.wover.block.api.structural;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A full block that faces the player who placed it. */
public class FacingCubeBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public FacingCubeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is the facing of any state made without a placement context.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // For example, a player looking mostly downward gives DOWN, so the block faces UP.
        return this.defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation turns only horizontal facings and leaves UP and DOWN unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation and is sent through rotate above. For example, FRONT_BACK
        // on an EAST facing gives CLOCKWISE_180, which turns it WEST.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
