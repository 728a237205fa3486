package de.seltavel.wover.block.mixin.client;

import de.seltavel.wover.block.impl.client.render.ClassifiedBlockTints;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The item of a block whose tint trait tints items takes the trait's colour on its first tint
 * layer, the layer the block's own tint is registered at.
 */
@Mixin(ItemModelResolver.class)
public abstract class ItemModelResolverMixin {
    @Inject(method = "tintColor", at = @At("HEAD"), cancellable = true)
    private void wover_classifiedItemTint(ItemStack stack, int tintIndex, CallbackInfoReturnable<Integer> cir) {
        if (tintIndex != 0 || !(stack.getItem() instanceof BlockItem item)) return;
        Integer color = ClassifiedBlockTints.itemColor(item.getBlock());
        if (color != null) cir.setReturnValue(color);
    }
}
