package de.seltavel.wover.generator.api.client.biomesource.client;

import de.seltavel.wover.generator.impl.biomesource.WoverBiomeSource;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * The config page of each kind of wover biome source, by its class.
 */
@Environment(EnvType.CLIENT)
public final class ClientBiomeSourceConfigScreenRegistry {
    private static final Map<Class<? extends BiomeSource>, Factory> FACTORIES = new ConcurrentHashMap<>();

    private ClientBiomeSourceConfigScreenRegistry() {
    }

    public static void register(Class<? extends BiomeSource> type, Factory factory) {
        FACTORIES.put(type, factory);
    }

    /** The page for the source's settings, over {@code parent}; empty when its kind has none. */
    public static Optional<Screen> create(WoverBiomeSource source, Screen parent) {
        return Optional.ofNullable(FACTORIES.get(source.getClass())).map(factory -> factory.create(parent, source.config));
    }

    /** Builds the page of a source's settings. */
    @FunctionalInterface
    public interface Factory {
        Screen create(Screen parent, WoverBiomeSource.Config config);
    }
}
