/*
 * Lets villager clothing layers draw numbered texture variants. At the start of each submit, the
 * layer stores the variant carried by the render state. Its texture lookup then rewrites a
 * returned path for a nonzero variant and uses the rewritten path only if the resource manager has
 * that file. File existence is cached per identifier for the lifetime of the layer.
 */
package de.seltavel.wover.villager.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.seltavel.wover.villager.impl.client.VillagerVariantState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VillagerProfessionLayer.class)
public class VillagerProfessionLayerMixin {
    @Shadow
    @Final
    private ResourceManager resourceManager;

    /**
     * Overwritten at the head of every submit and read by texture lookups made after it; 0 means
     * the base textures.
     */
    @Unique
    private int wover_variant;
    @Unique
    private final Map<Identifier, Boolean> wover_exists = new HashMap<>();

    @Inject(method = "submit", at = @At("HEAD"))
    private void wover_variantOf(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int lightCoords,
            LivingEntityRenderState state,
            float yRot,
            float xRot,
            CallbackInfo ci
    ) {
        // Render states without a variant count as variant 0.
        wover_variant = state instanceof VillagerVariantState v ? v.wover$variant() : 0;
    }

    /**
     * Swaps a clothing texture for its numbered variant when that file
     * exists; profession level badges keep their texture.
     */
    @Inject(
            method = "getIdentifier(Ljava/lang/String;Lnet/minecraft/core/Holder;)Lnet/minecraft/resources/Identifier;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void wover_variantTexture(
            String kind,
            Holder<?> holder,
            CallbackInfoReturnable<Identifier> cir
    ) {
        if (wover_variant == 0 || kind.equals("profession_level")) return;

        Identifier texture = cir.getReturnValue();
        String path = texture.getPath();
        if (!path.endsWith(".png")) return;

        // Variants are zero-based while numbered files start at _2, matching the skin numbering
        // where the unsuffixed file is the first. Variant 1 turns "textures/x/farmer.png" into
        // "textures/x/farmer_2.png".
        Identifier variant = texture.withPath(path.substring(0, path.length() - 4) +
                "_" + (wover_variant + 1) + ".png");
        // A missing variant file leaves the original texture in place.
        if (wover_exists.computeIfAbsent(variant, id -> resourceManager.getResource(id).isPresent())) {
            cir.setReturnValue(variant);
        }
    }
}
