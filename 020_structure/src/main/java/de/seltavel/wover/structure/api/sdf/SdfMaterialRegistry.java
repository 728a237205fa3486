/*
 * Declares the datapack registry key for SDF materials and registers that registry once, with
 * SdfMaterial.CODEC as its entry codec. createKey builds entry keys inside this registry.
 */
package de.seltavel.wover.structure.api.sdf;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStructure;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The datapack registry of {@link SdfMaterial}s.
 */
public final class SdfMaterialRegistry {
    public static final ResourceKey<Registry<SdfMaterial>> SDF_MATERIAL_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStructure.C.id("wover/sdf_material")
    );

    /**
     * Set on the first initialize call; every later call returns before registering again.
     */
    private static boolean didInit = false;

    private SdfMaterialRegistry() {}

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;

        // The callback passed third does nothing, so no entries are added through it here.
        DatapackRegistryBuilder.register(
                SDF_MATERIAL_REGISTRY, SdfMaterial.CODEC,
                context -> {}
        );
    }

    public static ResourceKey<SdfMaterial> createKey(Identifier id) {
        return ResourceKey.create(SDF_MATERIAL_REGISTRY, id);
    }
}
