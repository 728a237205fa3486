/*
 * Hooks the structure set registry into data generation: initialize registers onBootstrap for
 * Registries.STRUCTURE_SET, and when that registry is built, onBootstrap hands its context to the
 * subscribers of BOOTSTRAP_STRUCTURE_SETS.
 */
package de.seltavel.wover.structure.impl.sets;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.jetbrains.annotations.ApiStatus;

/**
 * The bootstrap of the structure set registry.
 */
public class StructureSetManagerImpl {
    public static final EventImpl<OnBootstrapRegistry<StructureSet>> BOOTSTRAP_STRUCTURE_SETS = new EventImpl<>(
            "BOOTSTRAP_STRUCTURE_SETS");

    @ApiStatus.Internal
    public static void initialize() {
        DatapackRegistryBuilder.addBootstrap(Registries.STRUCTURE_SET, StructureSetManagerImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<StructureSet> context) {
        // Subscribers add their structure sets to the context themselves; nothing is returned, and
        // they run only while data generation builds the registry.
        BOOTSTRAP_STRUCTURE_SETS.emit(c -> c.bootstrap(context));
    }
}
