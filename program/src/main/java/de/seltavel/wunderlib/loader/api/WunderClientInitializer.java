package de.seltavel.wunderlib.loader.api;

import net.fabricmc.api.ClientModInitializer;

/**
 * The client entrypoint of a mod built on wunderlib. On Fabric the loader calls it as a
 * {@link ClientModInitializer}; on NeoForge it is handed to {@code NeoForgeEntrypoints.of(mod).client(...)}.
 */
public interface WunderClientInitializer extends ClientModInitializer {
    @Override
    void onInitializeClient();
}
