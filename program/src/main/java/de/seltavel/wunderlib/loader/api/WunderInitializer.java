package de.seltavel.wunderlib.loader.api;

import net.fabricmc.api.ModInitializer;

/**
 * The common ("main") entrypoint of a mod built on wunderlib. On Fabric the loader calls it as a
 * {@link ModInitializer}; on NeoForge it is handed to {@code NeoForgeEntrypoints.of(mod).main(...)}.
 */
public interface WunderInitializer extends ModInitializer {
    @Override
    void onInitialize();
}
