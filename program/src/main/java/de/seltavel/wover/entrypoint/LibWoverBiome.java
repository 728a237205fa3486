package de.seltavel.wover.entrypoint;

import de.seltavel.wover.biome.impl.BiomeManagerImpl;
import de.seltavel.wover.biome.impl.data.BiomeCodecRegistryImpl;
import de.seltavel.wover.biome.impl.modification.BiomeModificationRegistryImpl;
import de.seltavel.wover.biome.impl.modification.predicates.BiomePredicateRegistryImpl;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;
import de.seltavel.wunderlib.loader.api.event.ServerLifecycleEvents;

/**
 * Weaves Biomes.
 */
public class LibWoverBiome implements WunderInitializer {
    public static final ModCore C = ModCore.create("wover-biome", "wover");

    @Override
    public void onInitialize() {
        // The codec and predicate registries are set up after the manager and before the
        // modification registry. The manager and modification registry are also initialized by
        // BiomeDatapackRegistryEntrypoint.
        BiomeManagerImpl.initialize();
        BiomeCodecRegistryImpl.initialize();
        BiomePredicateRegistryImpl.initialize();
        BiomeModificationRegistryImpl.initialize();
        // The data-pack registries are loaded when a server starts, so the biomes get the
        // modifications before any level is made.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> BiomeModificationRegistryImpl.apply(server.registryAccess()));
    }
}
