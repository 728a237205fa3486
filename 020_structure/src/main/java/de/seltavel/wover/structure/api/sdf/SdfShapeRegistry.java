/*
 * Declares the datapack registry key for SDF shapes and registers it once with SdfShape.CODEC. It
 * also builds entry keys and adapts a shape registry into a ShapeLookup.
 */
package de.seltavel.wover.structure.api.sdf;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.sdf.shape.SdfShape;
import de.seltavel.wover.structure.api.sdf.shape.ShapeLookup;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/** The datapack registry of {@link SdfShape}s. */
public final class SdfShapeRegistry {
    public static final ResourceKey<Registry<SdfShape>> SDF_SHAPE_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStructure.C.id("wover/sdf_shape")
    );

    /**
     * Set on the first initialize call so the registry is registered only once.
     */
    private static boolean didInit = false;

    private SdfShapeRegistry() {}

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;

        DatapackRegistryBuilder.register(
                SDF_SHAPE_REGISTRY, SdfShape.CODEC,
                context -> {}
        );
    }

    /**
     * Returns a lambda over the given registry, so each lookup reads it at call time. An id with
     * no entry gives null rather than an empty Optional.
     */
    public static ShapeLookup lookup(Registry<SdfShape> registry) {
        return id -> registry.getOptional(id).orElse(null);
    }

    public static ResourceKey<SdfShape> createKey(Identifier id) {
        return ResourceKey.create(SDF_SHAPE_REGISTRY, id);
    }
}
