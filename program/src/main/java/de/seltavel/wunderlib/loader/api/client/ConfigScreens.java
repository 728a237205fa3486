package de.seltavel.wunderlib.loader.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

/**
 * The config screen of each mod, by mod id: the host's mod list opens it over its own screen.
 */
public final class ConfigScreens {
    private static final Map<String, Function<Screen, ? extends Screen>> FACTORIES = new ConcurrentHashMap<>();

    private ConfigScreens() {
    }

    /** The factory gets the screen to return to. */
    public static void register(String modId, Function<Screen, ? extends Screen> factory) {
        FACTORIES.put(modId, factory);
    }

    /** The mod's config screen over the parent, if it registered one. */
    public static Optional<Screen> create(String modId, Screen parent) {
        return Optional.ofNullable(FACTORIES.get(modId)).map(factory -> factory.apply(parent));
    }
}
