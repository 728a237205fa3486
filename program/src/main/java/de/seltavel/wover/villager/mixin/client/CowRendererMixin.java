/*
 * Gives adult cows flowers drawn from a block tag chosen by their variant. The constructor hook
 * registers the flower layer. The extraction hook runs after the renderer's own extraction, clears
 * the three slots and builds a tag such as example:cow_flowers/warm from a variant key
 * example:warm. It then fills each slot with a block chosen from that tag by a seed derived from
 * the cow's UUID, so a cow keeps the same flowers from frame to frame while the tag's contents
 * stay the same.
 */
package de.seltavel.wover.villager.mixin.client;

import de.seltavel.wover.villager.impl.client.CowFlowerLayer;
import de.seltavel.wover.villager.impl.client.CowFlowerState;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.animal.cow.CowModel;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelSet;
import net.minecraft.client.renderer.entity.CowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.MushroomCowRenderer;
import net.minecraft.client.renderer.entity.state.CowRenderState;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.cow.CowVariant;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CowRenderer.class)
public abstract class CowRendererMixin extends MobRenderer<Cow, CowRenderState, CowModel> {
    /**
     * Caches one tag key per variant for this renderer so a new key is not created every frame for
     * each cow; entries are never removed.
     */
    @Unique
    private final Map<ResourceKey<CowVariant>, TagKey<Block>> wover_flowerTags = new HashMap<>();

    private CowRendererMixin(EntityRendererProvider.Context context, CowModel model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void wover_addFlowerLayer(EntityRendererProvider.Context context, CallbackInfo ci) {
        this.addLayer(new CowFlowerLayer(this));
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/animal/cow/Cow;Lnet/minecraft/client/renderer/entity/state/CowRenderState;F)V", at = @At("TAIL"))
    private void wover_extractFlowers(Cow cow, CowRenderState state, float partialTicks, CallbackInfo ci) {
        CowFlowerState flowerState = (CowFlowerState) state;
        // Clearing first means each early return below leaves all slots empty, which the layer
        // treats as nothing to draw.
        flowerState.wover$clearFlowers();

        if (state.isBaby) return;

        // A variant holder without a registry key yields no tag, so the cow gets no flowers.
        ResourceKey<CowVariant> variantKey = cow.getVariant().unwrapKey().orElse(null);
        if (variantKey == null) return;

        TagKey<Block> tag = wover_flowerTags.computeIfAbsent(variantKey,
                k -> TagKey.create(Registries.BLOCK, k.identifier().withPrefix("cow_flowers/")));
        Optional<HolderSet.Named<Block>> holders = BuiltInRegistries.BLOCK.get(tag);
        // A missing or empty tag leaves the slots cleared.
        if (holders.isEmpty() || holders.get().size() == 0) return;
        HolderSet.Named<Block> flowers = holders.get();

        BlockModelSet modelSet = Minecraft.getInstance().getModelManager().getBlockModelSet();
        // Each slot rotates these bits by a different amount and XORs a different constant, so one
        // cow gets three separate seeds.
        long bits = cow.getUUID().getMostSignificantBits() ^ cow.getUUID().getLeastSignificantBits();
        wover_updateSlot(modelSet, flowerState.wover$backFirst(), flowers, Long.rotateLeft(bits, 7) ^ 0x9E3779B97F4A7C15L);
        wover_updateSlot(modelSet, flowerState.wover$backSecond(), flowers, Long.rotateLeft(bits, 23) ^ 0xBF58476D1CE4E5B9L);
        wover_updateSlot(modelSet, flowerState.wover$head(), flowers, Long.rotateLeft(bits, 41) ^ 0x94D049BB133111EBL);
    }

    @Unique
    private static void wover_updateSlot(
            BlockModelSet modelSet,
            BlockModelRenderState renderState,
            HolderSet.Named<Block> flowers,
            long seed
    ) {
        // Folds the high 32 bits into the low ones; floorMod keeps the index within 0 to size-1
        // even for a negative value, e.g. -7 with three flowers gives 2.
        int idx = Math.floorMod(seed ^ (seed >>> 32), flowers.size());
        BlockState blockState = flowers.get(idx).value().defaultBlockState();
        // The same seed also goes to the model update, so any seeded choice the model makes stays
        // stable for this cow.
        modelSet.get(blockState).update(renderState, blockState, MushroomCowRenderer.BLOCK_DISPLAY_CONTEXT, seed);
        // Emissive blocks get a fixed packed light value; other blocks pack their own light
        // emission with 0 as the second component.
        renderState.blockLightCoords = blockState.emissiveRendering()
                ? 15728880
                : LightCoordsUtil.pack(blockState.getLightEmission(), 0);
    }
}
