package de.seltavel.wunderlib.config.api;

import de.seltavel.wunderlib.configs.ConfigFile;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.function.BiFunction;

/**
 * Creates a mod's config files.
 */
public final class Configs {
    private Configs() {
    }

    /** Creates the config of the category, read from its file. */
    public static <T extends ConfigFile> T register(ModCore owner, String category, BiFunction<ModCore, String, T> factory) {
        return factory.apply(owner, category);
    }
}
