/*
 * Hooks the template pool registry into data generation: initialize adds onBootstrap as a
 * bootstrap of Registries.TEMPLATE_POOL, and when data generation builds that registry,
 * onBootstrap passes its context to the subscribers of BOOTSTRAP_TEMPLATE_POOLS.
 */
package de.seltavel.wover.structure.impl.pools;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.jetbrains.annotations.ApiStatus;

/**
 * The bootstrap of the template pool registry.
 */
public class StructurePoolManagerImpl {
    public static final EventImpl<OnBootstrapRegistry<StructureTemplatePool>> BOOTSTRAP_TEMPLATE_POOLS = new EventImpl<>(
            "BOOTSTRAP_TEMPLATE_POOLS");

    @ApiStatus.Internal
    public static void initialize() {
        // Each call appends one more bootstrap to the list, so a second call would run the
        // subscribers twice.
        DatapackRegistryBuilder.addBootstrap(Registries.TEMPLATE_POOL, StructurePoolManagerImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<StructureTemplatePool> context) {
        BOOTSTRAP_TEMPLATE_POOLS.emit(c -> c.bootstrap(context));
    }
}
