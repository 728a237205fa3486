package de.seltavel.wunderlib.core.api.registry;

import java.util.function.Function;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Creates the built-in (code-filled) registries of the mods.
 */
public final class BuiltInRegistryManager {
    private BuiltInRegistryManager() {
    }

    /**
     * A new registry under {@code key}, added to the root registry and filled at once by
     * {@code bootstrap}.
     */
    public static <T> Registry<T> createRegistry(ResourceKey<Registry<T>> key, Function<Registry<T>, ?> bootstrap) {
        Registry<T> registry = BuiltInRegistries.registerSimple(key, new MappedRegistry<>(key));
        bootstrap.apply(registry);
        return registry;
    }
}
