package de.seltavel.wover.block.mixin.client;

import de.seltavel.wover.block.impl.client.render.ClassifiedBlockTints;

import net.minecraft.client.color.block.BlockColors;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The game's block colours tint the blocks whose tint trait asks for it, those classified later
 * included.
 */
@Mixin(BlockColors.class)
public abstract class BlockColorsMixin {
    @Inject(method = "createDefault", at = @At("RETURN"))
    private static void wover_classifiedTints(CallbackInfoReturnable<BlockColors> cir) {
        ClassifiedBlockTints.apply(cir.getReturnValue());
    }
}
