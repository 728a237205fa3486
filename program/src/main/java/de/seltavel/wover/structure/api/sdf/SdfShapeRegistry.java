/*
 * Declares the datapack registry of primitive shapes and adapts a loaded registry to ShapeLookup.
 * initialize registers the registry with SdfShape.CODEC once, guarded by a static flag. lookup
 * wraps an already loaded Registry, and createKey builds keys inside it.
 */
package de.seltavel.wover.structure.api.sdf;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.sdf.shape.SdfShape;
import de.seltavel.wover.structure.api.sdf.shape.ShapeLookup;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The datapack registry of primitive {@link SdfShape shapes}.
 *
 * <p>A datum at {@code data/<namespace>/wover/sdf_shape/<path>.json} is the shape
 * addressed as {@code <namespace>:<path>}.
 */
public final class SdfShapeRegistry {
    public static final ResourceKey<Registry<SdfShape>> SDF_SHAPE_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStructure.C.id("wover/sdf_shape"));

    /**
     * Guard that makes repeated initialize calls no-ops after the first registration.
     */
    private static boolean didInit = false;

    private SdfShapeRegistry() {
    }

    @ApiStatus.Internal
    public static void initialize() {
        if (didInit) return;
        didInit = true;
        // The callback passed here does nothing; entries are decoded with SdfShape.CODEC.
        DatapackRegistryBuilder.register(
                SDF_SHAPE_REGISTRY,
                SdfShape.CODEC,
                ctx -> {
                }
        );
    }

    /** A shape lookup backed by a loaded registry. */
    public static ShapeLookup lookup(Registry<SdfShape> registry) {
        // Each lookup queries the registry when it is called, not when the lookup is created. An
        // id with no entry yields null instead of throwing, so callers must handle null.
        return id -> registry.getOptional(id).orElse(null);
    }

    /**
     * Keys made here belong to this registry's key, so they resolve only against the shape
     * registry.
     */
    public static ResourceKey<SdfShape> createKey(Identifier id) {
        return ResourceKey.create(SDF_SHAPE_REGISTRY, id);
    }
}
