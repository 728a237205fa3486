package de.seltavel.wover.portal.impl;

import de.seltavel.wover.portal.impl.detect.PortalDetector;
import de.seltavel.wover.portal.impl.ignition.UseItemIgnition;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.ApiStatus;

/**
 * The host callbacks of the portal runtime.
 */
@ApiStatus.Internal
public final class PortalHooks {
    private PortalHooks() {
    }

    /**
     * An item used on a block lights the portal whose interior lies in front of the clicked face,
     * when the portal has a {@code use_item} ignition for that item; the item is used up unless
     * the ignition keeps it.
     */
    public static InteractionResult onUseBlock(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        if (!(level instanceof ServerLevel server)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;

        PortalDetector.Found found = PortalDetector.lightFromInterior(server,
                hit.getBlockPos().relative(hit.getDirection()), PortalDetector.USE_ITEM, null, stack, player, true);
        if (found == null) return InteractionResult.PASS;
        if (found.ignition() instanceof UseItemIgnition use && use.consume()) stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
