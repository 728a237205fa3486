// Stand-in for Minecraft (not served from Maven Central): the registries filled in code (not from data packs), held by the registry of registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;

public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    private static boolean frozen;

    private BuiltInRegistries() {
    }

    /** Creates a built-in registry and adds it to the registry of registries. */
    @SuppressWarnings("unchecked")
    public static <T, R extends WritableRegistry<T>> R registerSimple(ResourceKey<? extends Registry<T>> key, R registry) {
        WRITABLE_REGISTRY.register((ResourceKey<Registry<?>>) (ResourceKey<?>) key, registry);
        return registry;
    }

    static <T> MappedRegistry<T> simple(ResourceKey<? extends Registry<T>> key) {
        return registerSimple(key, new MappedRegistry<>(key));
    }

    static <T> DefaultedMappedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        return registerSimple(key, new DefaultedMappedRegistry<>(defaultKey, key));
    }

    /** Called once by the server before it starts, after the mods registered their entries. */
    public static void freeze() {
        frozen = true;
    }

    public static boolean isFrozen() {
        return frozen;
    }

    // The vanilla registries follow; each is typed by its entries.
}
