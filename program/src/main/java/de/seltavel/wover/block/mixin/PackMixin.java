/*
 * Mixin on Pack that post-processes the result of readPackMetadata: it opens the pack to find
 * which mod supplied it, and if PackShims lists shims for that mod id, returns the metadata passed
 * through PackShims.withShims, otherwise the metadata as read.
 */
package de.seltavel.wover.block.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import de.seltavel.wover.block.impl.packs.PackShims;

import net.fabricmc.fabric.api.resource.v1.pack.ModPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Pack.class)
public class PackMixin {

    @ModifyReturnValue(
            method = "readPackMetadata",
            at = @At("RETURN")
    )
    private static Pack.Metadata wover_addShims(
            Pack.Metadata metadata,
            @Local(argsOnly = true) PackLocationInfo location,
            @Local(argsOnly = true) Pack.ResourcesSupplier resources
    ) {
        // Null metadata passes through before any pack is opened.
        if (metadata == null) return null;

        var mods = PackShims.ofMods();
        if (mods.isEmpty()) return metadata;

        //Only the pack of a mod gets the shims of that mod.
        final String modId;
        // Try-with-resources closes the opened pack, and any exception keeps the original
        // metadata.
        try (var pack = resources.openMetadata(location)){
            if (!(pack instanceof ModPackResources mod)) return metadata;
            modId = mod.getFabricModMetadata().getId();
        } catch (Exception e) {
            return metadata;
        }
        if (modId == null) return metadata;

        // A mod id without an entry in the map gets no shims.
        var shims = mods.get(modId);
        return shims == null ? metadata : PackShims.withShims(metadata, shims);
    }

}
