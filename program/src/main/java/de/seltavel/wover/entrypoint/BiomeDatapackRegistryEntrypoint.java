/*
 * Initializes the biome manager, the biome data registry and the biome modification registry when
 * the loader asks for datapack registries; the manager and modification registry are also
 * initialized from LibWoverBiome.onInitialize.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.biome.impl.BiomeManagerImpl;
import de.seltavel.wover.biome.impl.data.BiomeDataRegistryImpl;
import de.seltavel.wover.biome.impl.modification.BiomeModificationRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;

/**
 * Dynamic datapack registries for the biome module.
 */
public class BiomeDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        BiomeManagerImpl.initialize();
        BiomeDataRegistryImpl.initialize();
        BiomeModificationRegistryImpl.initialize();
    }
}
