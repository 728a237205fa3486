package de.seltavel.wover.block.mixin.client;

import de.seltavel.wover.block.impl.client.render.ClientChestMaterials;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A chest whose block carries a chest render marker is drawn with its block id's own chest
 * textures, by the half of the chest it is.
 */
@Mixin(Sheets.class)
public abstract class SheetsMixin {
    @Inject(method = "chooseMaterial", at = @At("HEAD"), cancellable = true)
    private static void wover_classifiedChest(BlockEntity blockEntity, ChestType chestType, boolean holiday, CallbackInfoReturnable<SpriteId> cir) {
        ClientChestMaterials.ChestMaterialSet set = ClientChestMaterials.materialFor(blockEntity.getBlockState().getBlock());
        if (set == null) return;
        cir.setReturnValue(switch (chestType) {
            case SINGLE -> set.single();
            case LEFT -> set.left();
            case RIGHT -> set.right();
        });
    }
}
