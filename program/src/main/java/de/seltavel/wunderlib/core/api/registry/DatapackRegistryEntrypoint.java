package de.seltavel.wunderlib.core.api.registry;

/**
 * The {@code wunder.datapack.registry} entrypoint: registers a mod's datapack registries (through
 * {@link DatapackRegistryBuilder}) before the host loads the data packs.
 */
public interface DatapackRegistryEntrypoint {
    void registerDatapackRegistries();
}
