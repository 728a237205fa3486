/*
 * Gives the block the altar shape's outline and hands clicks to Rituals. The outline is built once
 * in the constructor and returned for every shape query. A held vessel goes to the vessel ritual,
 * and any other click goes to the bare-hand ritual. Only the server runs a ritual.
 */
package de.seltavel.wover.story.impl.block;

import de.seltavel.wover.story.api.AltarShape;
import de.seltavel.wover.story.impl.Rituals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.ApiStatus;

/**
 * An altar block (kind {@code story/altar}) of the shape its kind input names: a vessel used on
 * it, or a bare hand, starts a {@link Rituals revival ritual}.
 */
@ApiStatus.Internal
public class StoryAltarBlock extends Block {
    private final AltarShape shape;
    private final VoxelShape voxels;

    public StoryAltarBlock(Properties properties, AltarShape shape) {
        super(properties);
        this.shape = shape;
        // Built once here so that getShape never rebuilds the shape.
        this.voxels = shape.toVoxelShape();
    }

    public AltarShape shape() {
        return shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return voxels;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // A stack that is not a vessel returns TRY_WITH_EMPTY_HAND, so the same click is handled
        // again by useWithoutItem.
        if (!Rituals.isVessel(stack)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client reports SUCCESS without running anything, and the server decides whether the
        // ritual happens.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        // A refused vessel returns FAIL, which ends handling of this click.
        return Rituals.useVessel(serverPlayer, serverLevel, pos, stack) ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // A refused bare-hand use returns PASS rather than FAIL, so the click is not consumed.
        return Rituals.useBare(serverPlayer, serverLevel, pos) ? InteractionResult.SUCCESS_SERVER : InteractionResult.PASS;
    }
}
