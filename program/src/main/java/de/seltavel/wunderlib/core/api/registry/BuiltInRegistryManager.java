package de.seltavel.wunderlib.core.api.registry;

import java.util.function.Function;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Creates a mod's own built-in (code-filled) registries.
 */
public final class BuiltInRegistryManager {
    private BuiltInRegistryManager() {
    }

    /**
     * Creates the registry, adds it to the registry of registries and runs its bootstrap on it once.
     */
    public static <T> Registry<T> createRegistry(ResourceKey<Registry<T>> key, Function<Registry<T>, ?> bootstrap) {
        MappedRegistry<T> registry = BuiltInRegistries.registerSimple(key, new MappedRegistry<>(key));
        bootstrap.apply(registry);
        return registry;
    }
}
