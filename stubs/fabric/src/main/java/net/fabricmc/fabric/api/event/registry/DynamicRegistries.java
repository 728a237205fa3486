// Stand-in for the Fabric API (not served from Maven Central): adds a data-pack (dynamic) registry, which the host then loads
// from every data pack with the entries' codec.
package net.fabricmc.fabric.api.event.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;

public final class DynamicRegistries {
    private DynamicRegistries() {
    }

    public static <T> void register(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {
        RegistryDataLoader.register(key, codec);
    }
}
