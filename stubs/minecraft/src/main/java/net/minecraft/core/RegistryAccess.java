// Stand-in for Minecraft (not served from Maven Central): all registries of a server (built-in and data-pack ones), by registry key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Stream<Registry<?>> registries();

    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
        return registries().map(Registry::key);
    }

    /** A view of every registry held by the registry of registries. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            public Stream<Registry<?>> registries() {
                return registries.stream().map(r -> (Registry<?>) r);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return registries.getOptional(key.identifier()).map(r -> (Registry<E>) r);
            }
        };
    }

    /** The registries after loading, no longer changed. */
    interface Frozen extends RegistryAccess {
    }

    /** Registries held in a map, in the given order; a later one replaces an earlier one with the same key. */
    record ImmutableRegistryAccess(Map<ResourceKey<? extends Registry<?>>, Registry<?>> byKey) implements Frozen {
        public ImmutableRegistryAccess(Stream<? extends Registry<?>> registries) {
            this(collect(registries));
        }

        private static Map<ResourceKey<? extends Registry<?>>, Registry<?>> collect(Stream<? extends Registry<?>> registries) {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
            registries.forEach(r -> map.put(r.key(), r));
            return map;
        }

        @Override
        public Stream<Registry<?>> registries() {
            return byKey.values().stream();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) byKey.get(key));
        }
    }
}
