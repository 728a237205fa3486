// Stand-in for Minecraft (not served from Maven Central): the keys of the registries, and their folders in a data pack.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registries {
    private Registries() {
    }

    /** The folder of a registry's entries: "worldgen/biome" for minecraft:worldgen/biome, "ns/path" for ns:path. */
    public static String elementsDirPath(ResourceKey<? extends Registry<?>> key) {
        Identifier id = key.identifier();
        return id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }

    /** The folder of a registry's tags: "tags/" + its entries folder. */
    public static String tagsDirPath(ResourceKey<? extends Registry<?>> key) {
        return "tags/" + elementsDirPath(key);
    }

    private static <T> ResourceKey<Registry<T>> createRegistryKey(String name) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name));
    }

    // The keys of the vanilla registries follow; each names the type of its entries.
}
