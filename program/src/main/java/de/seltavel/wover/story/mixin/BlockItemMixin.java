package de.seltavel.wover.story.mixin;

import de.seltavel.wover.story.impl.home.HomeRooms;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tracks block placements by server players for the home rooms.
 * <p>
 * At {@code HEAD} the stack about to be placed is handed to
 * {@link HomeRooms#aboutToPlace}. At {@code RETURN} the placed position is
 * reported if the placement consumed the action; otherwise the pending stack
 * is reset to {@link ItemStack#EMPTY}.
 */
@Mixin(BlockItem.class)
public abstract class BlockItemMixin {
    /**
     * HEAD runs before the block is placed, so the held stack is recorded before placement can
     * change it.
     */
    @Inject(method = "place", at = @At("HEAD"))
    private void wover_story_aboutToPlace(
            BlockPlaceContext context,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Only server-side placements by server players are recorded. The RETURN hook uses the
        // same guard, so each recorded stack is later either reported through afterPlaced or
        // reset.
        if (context.getLevel() instanceof ServerLevel && context.getPlayer() instanceof ServerPlayer) {
            HomeRooms.aboutToPlace(context.getItemInHand());
        }
    }

    @Inject(method = "place", at = @At("RETURN"))
    private void wover_story_placed(
            BlockPlaceContext context,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // This must match the HEAD guard, or a stack recorded there could be left pending.
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Only a result that consumes the action counts as a placement. Any other result means
        // nothing was placed.
        if (cir.getReturnValue().consumesAction()) {
            // In a BlockPlaceContext this is where the block goes, which may be next to the face
            // that was clicked.
            HomeRooms.afterPlaced(level, player, context.getClickedPos());
        } else {
            // Placement did not go through: clear the stack recorded at HEAD.
            HomeRooms.aboutToPlace(ItemStack.EMPTY);
        }
    }
}
