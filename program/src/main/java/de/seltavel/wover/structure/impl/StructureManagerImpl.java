/*
 * Registers the sdf structure type and piece type as static fields when the class loads, then on
 * the first call to initialize hooks a bootstrap into the structure datapack registry. That
 * bootstrap forwards its context to every listener of BOOTSTRAP_STRUCTURES, so listeners must
 * subscribe before the registry is bootstrapped. The processor list side is handed to
 * StructureProcessorManagerImpl from the same call.
 */
package de.seltavel.wover.structure.impl;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.structure.api.structures.sdf.SdfPiece;
import de.seltavel.wover.structure.api.structures.sdf.SdfStructure;
import de.seltavel.wover.structure.impl.processors.StructureProcessorManagerImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.StructureType;

import org.jetbrains.annotations.ApiStatus;

/**
 * The {@code wover:sdf} structure type and piece type, and the bootstraps of the structure and
 * processor list registries.
 */
public class StructureManagerImpl {
    /**
     * Emitted once per structure registry bootstrap; each listener gets the bootstrap context to
     * register its structures.
     */
    public static final EventImpl<OnBootstrapRegistry<Structure>> BOOTSTRAP_STRUCTURES = new EventImpl<>("BOOTSTRAP_STRUCTURES");

    /** Registered when the class loads, which {@link #initialize} makes happen during mod init. */
    public static final StructureType<SdfStructure> SDF_STRUCTURE_TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_TYPE,
            LibWoverStructure.C.id("sdf"),
            () -> SdfStructure.CODEC
    );
    /**
     * Registered at class load under the same id as the structure type; saved pieces are rebuilt
     * through SdfPiece's constructor.
     */
    public static final StructurePieceType SDF_PIECE = Registry.register(
            BuiltInRegistries.STRUCTURE_PIECE,
            LibWoverStructure.C.id("sdf"),
            SdfPiece::new
    );

    /** Both entrypoints call {@link #initialize}; the bootstrap is added once. */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // A repeated call returns here, so neither the bootstrap nor the processor setup runs
        // twice.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.addBootstrap(Registries.STRUCTURE, StructureManagerImpl::onBootstrap);
        StructureProcessorManagerImpl.initialize();
    }

    private static void onBootstrap(BootstrapContext<Structure> context) {
        // Each listener receives the same context.
        BOOTSTRAP_STRUCTURES.emit(c -> c.bootstrap(context));
    }
}
