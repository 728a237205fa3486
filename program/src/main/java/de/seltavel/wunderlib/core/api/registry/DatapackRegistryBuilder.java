package de.seltavel.wunderlib.core.api.registry;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.registry.DynamicRegistries;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Adds a mod's datapack registries: the host loads each from the data packs with its codec, and
 * data generation fills it from its bootstraps.
 */
public final class DatapackRegistryBuilder {
    private static final Map<ResourceKey<?>, List<Consumer<? extends BootstrapContext<?>>>> BOOTSTRAPS = new LinkedHashMap<>();

    private DatapackRegistryBuilder() {
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return ResourceKey.createRegistryKey(id);
    }

    /**
     * Adds a datapack registry: loaded from the data packs with the codec, bootstrapped in data
     * generation.
     */
    public static <T> void register(ResourceKey<Registry<T>> key, Codec<T> codec, Consumer<BootstrapContext<T>> bootstrap) {
        DynamicRegistries.register(key, codec);
        addBootstrap(key, bootstrap);
    }

    /** Adds a bootstrap to a datapack registry, the mod's own or the game's. */
    public static synchronized <T> void addBootstrap(ResourceKey<? extends Registry<T>> key, Consumer<BootstrapContext<T>> bootstrap) {
        BOOTSTRAPS.computeIfAbsent(key, k -> new ArrayList<>()).add(bootstrap);
    }

    /**
     * Adds every registry that has bootstraps to the data generation's registry set; each is
     * filled by its bootstraps in the order they were added.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized void buildRegistry(RegistrySetBuilder builder) {
        BOOTSTRAPS.forEach((key, bootstraps) -> builder.add((ResourceKey) key, context -> {
            for (Consumer bootstrap : List.copyOf(bootstraps)) bootstrap.accept(context);
        }));
    }
}
