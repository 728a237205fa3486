/*
 * Declares the datapack registry that holds material presets and provides the key helpers for it.
 * initialize registers the registry with its codec exactly once per class load, and createKey
 * builds resource keys inside that registry.
 */
package de.seltavel.wover.structure.api.sdf;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The datapack registry of {@link SdfMaterial material presets}.
 *
 * <p>A datum at {@code data/<namespace>/wover/sdf_material/<path>.json} is the
 * preset addressed as {@code <namespace>:<path>}.
 */
public final class SdfMaterialRegistry {
    public static final ResourceKey<Registry<SdfMaterial>> SDF_MATERIAL_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStructure.C.id("wover/sdf_material"));

    /**
     * Guard that turns repeated initialize calls into no-ops, so the registry is registered only
     * on the first call.
     */
    private static boolean didInit = false;

    private SdfMaterialRegistry() {
    }

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        // The third argument is a callback that does nothing here. Entries are decoded with
        // SdfMaterial.CODEC.
        DatapackRegistryBuilder.register(
                SDF_MATERIAL_REGISTRY,
                SdfMaterial.CODEC,
                ctx -> {
                }
        );
    }

    public static ResourceKey<SdfMaterial> createKey(Identifier id) {
        return ResourceKey.create(SDF_MATERIAL_REGISTRY, id);
    }
}
