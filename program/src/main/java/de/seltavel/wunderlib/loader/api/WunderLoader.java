package de.seltavel.wunderlib.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * What a mod asks of the loader it runs on.
 */
public final class WunderLoader {
    private WunderLoader() {
    }

    public static boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    public static Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
