package de.seltavel.wunderlib.config.api;

import de.seltavel.wunderlib.configs.ConfigFile;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Creates a mod's config files.
 */
public final class Configs {
    private Configs() {
    }

    private static final List<ConfigFile> REGISTERED = new CopyOnWriteArrayList<>();

    /** Creates the config of the category, read from its file. */
    public static <T extends ConfigFile> T register(ModCore owner, String category, BiFunction<ModCore, String, T> factory) {
        return register(() -> factory.apply(owner, category));
    }

    /** Creates a config that knows its own file; it takes the place of a config created before of the same file. */
    public static <T extends ConfigFile> T register(Supplier<T> factory) {
        T config = factory.get();
        REGISTERED.removeIf(known -> known.path().equals(config.path()));
        REGISTERED.add(config);
        return config;
    }

    /** Every config created so far, in order. */
    public static List<ConfigFile> all() {
        return List.copyOf(REGISTERED);
    }
}
