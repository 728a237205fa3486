/*
 * Gives villagers of types registered in VillagerTypes their own skin textures. A constructor hook
 * keeps the resource manager, which the skin lookup uses to probe how many numbered skin files
 * exist for a type, with results cached separately for adults and babies. When render state is
 * extracted, a variant index is derived from the villager's UUID and stored in the state. The
 * texture hook then returns the matching skin, while villagers of other types keep the original
 * texture.
 */
package de.seltavel.wover.villager.mixin.client;

import de.seltavel.wover.villager.impl.VillagerTypes;
import de.seltavel.wover.villager.impl.client.VillagerVariantState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skins for registered villager types: a suffixed skin file per variant,
 * with the variant picked from the villager's UUID.
 */
@Mixin(VillagerRenderer.class)
public class VillagerRendererMixin {
    /**
     * Highest suffix probed, so a type has at most eight adult and eight baby skins.
     */
    @Unique
    private static final int WOVER_MAX_VARIANTS = 8;

    /**
     * Assigned at the end of the constructor; the skin lookup reads it and needs it set before any
     * probing.
     */
    @Unique
    private ResourceManager wover_resources;
    /**
     * Skins found per type in suffix order, including empty lists, cached for the renderer's
     * lifetime and never refreshed.
     */
    @Unique
    private final Map<ResourceKey<VillagerType>, List<Identifier>> wover_skins = new HashMap<>();
    @Unique
    private final Map<ResourceKey<VillagerType>, List<Identifier>> wover_babySkins = new HashMap<>();

    @Inject(method = "<init>", at = @At("TAIL"))
    private void wover_keepResources(EntityRendererProvider.Context context, CallbackInfo ci) {
        wover_resources = context.getResourceManager();
    }

    @Inject(
            method =
                    "extractRenderState(Lnet/minecraft/world/entity/npc/villager/Villager;Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;F)V",
            at = @At("TAIL")
    )
    private void wover_pickVariant(
            Villager villager,
            VillagerRenderState state,
            float partialTicks,
            CallbackInfo ci
    ) {
        // Only adult skins set the variant count, and babies reuse the same index.
        int count = wover_type(state).map(type -> wover_skinsOf(wover_skins, "skin", type).size()).orElse(0);
        // XOR of the UUID halves, folded again with a 29-bit shift, gives the same variant for a
        // villager on every frame. floorMod keeps negative values in 0 to count-1; for example, -5
        // with three skins gives 1. With one skin or none, the variant is 0.
        long bits = villager.getUUID().getMostSignificantBits() ^ villager.getUUID().getLeastSignificantBits();
        ((VillagerVariantState) state).wover$setVariant(count <= 1 ? 0 :
                (int) Math.floorMod(bits ^ (bits >>> 29), (long) count));
    }

    @Inject(
            method = "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/VillagerRenderState;)Lnet/minecraft/resources/Identifier;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void wover_typeSkin(VillagerRenderState state, CallbackInfoReturnable<Identifier> cir) {
        ResourceKey<VillagerType> type = wover_type(state).orElse(null);
        // Types not registered through VillagerTypes keep the original texture.
        if (type == null) return;

        List<Identifier> skins = state.isBaby ? wover_skinsOf(wover_babySkins, "baby_skin", type) :
                wover_skinsOf(wover_skins, "skin", type);
        // With no skin file for this type and age, the original texture is used.
        if (skins.isEmpty()) return;
        int variant = ((VillagerVariantState) state).wover$variant();
        // The baby list can be shorter than the adult list the variant was drawn from, so an
        // out-of-range index falls back to the first skin.
        cir.setReturnValue(skins.get(variant < skins.size() ? variant : 0));
    }

    /**
     * The villager's type, if it was registered through {@link VillagerTypes}.
     */
    @Unique
    private static Optional<ResourceKey<VillagerType>> wover_type(VillagerRenderState state) {
        if (state.villagerData == null) return Optional.empty();

        // unwrapKey is empty for a holder without a key, and the filter keeps only ids that
        // VillagerTypes has an entry for.
        return state.villagerData.type().unwrapKey()
                .filter(key -> VillagerTypes.entry(key.identifier()).isPresent());
    }

    @Unique
    private List<Identifier> wover_skinsOf(
            Map<ResourceKey<VillagerType>, List<Identifier>> cache,
            String folder,
            ResourceKey<VillagerType> type
    ) {
        // For id ns:frost and folder "skin", the lookup probes
        // textures/entity/villager/skin/frost.png, then frost_2.png and so on up to frost_8.png.
        // It stops at the first missing file, so later numbers are never checked.
        return cache.computeIfAbsent(type, key -> {
            List<Identifier> found = new ArrayList<>();
            for (int n = 1; n <= WOVER_MAX_VARIANTS; n++) {
                String suffix = n == 1 ? "" : "_" + n;
                Identifier skin = key.identifier().withPath(path ->
                        "textures/entity/villager/" + folder + "/" + path + suffix + ".png");
                if (wover_resources.getResource(skin).isEmpty()) break;
                found.add(skin);
            }
            return found;
        });
    }
}
