package de.seltavel.wunderlib.core.api.registry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Declares the registries that data packs fill.
 */
public final class DatapackRegistryBuilder {
    private DatapackRegistryBuilder() {
    }

    /** The key of the registry {@code id}. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return ResourceKey.createRegistryKey(id);
    }
}
