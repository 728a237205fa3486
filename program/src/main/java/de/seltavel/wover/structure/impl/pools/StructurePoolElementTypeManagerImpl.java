package de.seltavel.wover.structure.impl.pools;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.structures.sdf.SdfPoolElement;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;

import org.jetbrains.annotations.ApiStatus;

/**
 * The pool element types of the structure module: {@code wover:sdf}.
 */
public class StructurePoolElementTypeManagerImpl {
    public static final StructurePoolElementType<SdfPoolElement> SDF = Registry.register(
            BuiltInRegistries.STRUCTURE_POOL_ELEMENT,
            LibWoverStructure.C.id("sdf"),
            () -> SdfPoolElement.CODEC
    );

    /** Loads the class, which registers the element types above. */
    @ApiStatus.Internal
    public static void ensureStaticallyLoaded() {
    }
}
