package de.seltavel.wover.challenge.impl;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The block that starts a challenge. A player standing directly on the block, or on a pressure
 * plate within the challenge's plate range, starts the challenge on a server tick; see
 * {@link ChallengeControllerBlockEntity}.
 * <p>
 * It outputs a full redstone signal while a run is going and none once the run ends.
 */
public class ChallengeControllerBlock extends Block implements EntityBlock {
    private final Identifier challenge;

    public ChallengeControllerBlock(BlockBehaviour.Properties properties, Identifier challenge) {
        super(properties);
        this.challenge = challenge;
        // Adds this block to the blocks that the controller block entity type is built with.
        ChallengeBlocks.CONTROLLERS.add(this);
    }

    /// The id of the {@link de.seltavel.wover.challenge.api.ChallengeDefinition} this block runs.
    public Identifier challenge() {
        return challenge;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChallengeControllerBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // Tickers run only on the server and only for the controller type. The casts in the lambda
        // rely on this check.
        if (level.isClientSide() || type != ChallengeBlocks.CONTROLLER_ENTITY) return null;
        return (l, pos, s, entity) -> ((ChallengeControllerBlockEntity) entity).serverTick((ServerLevel) l);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int ownSignal(BlockState state, BlockGetter level, BlockPos pos) {
        // Full strength while a run is going. Zero when idle or when the block entity is not a
        // controller. The block entity updates its neighbours on start and end so this is read
        // again.
        return level.getBlockEntity(pos) instanceof ChallengeControllerBlockEntity controller
                && controller.isRunning() ? 15 : 0;
    }
}
