package de.seltavel.wover.sets.mixin.client;

import de.seltavel.wover.block.api.classify.DescriptionTrait;
import de.seltavel.wover.block.impl.client.tooltip.PlacementTooltips;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the block's description, survives-on and decoration-support hints to the tooltip of
 * block items.
 *
 * Injecting at {@code HEAD} so these lines come before the item's own hover text.
 */
@Mixin(Item.class)
public class ItemMixin {
    /**
     * The injection does not cancel, so after these lines are added the item's own appendHoverText
     * still runs and appends below them.
     */
    @Inject(method = "appendHoverText", at = @At(value = "HEAD"))
    void wover_appendPlacementHints(
            final ItemStack itemStack,
            final Item.TooltipContext tooltipContext,
            final TooltipDisplay tooltipDisplay,
            final Consumer<Component> consumer,
            final TooltipFlag tooltipFlag,
            final CallbackInfo ci
    ) {
        // Only block items get hints; other items' tooltips are left unchanged.
        if ((Object) itemStack.getItem() instanceof BlockItem blockItem) {
            // Prepend description and placement notes at the top of the tooltip.

            DescriptionTrait.appendHoverText(blockItem.getBlock(), consumer);
            // The call order fixes the tooltip order: description, then survives-on, then
            // decoration support.
            PlacementTooltips.appendSurvivesOn(blockItem.getBlock(), consumer);
            PlacementTooltips.appendDecorationSupport(blockItem.getBlock(), consumer);

        }
    }
}
