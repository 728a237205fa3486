// Stand-in for Minecraft (not served from Maven Central): builds data-pack registries in code (data generation): each added
// registry is filled by its bootstraps, which may refer to entries of the others and of the built-in registries.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

public class RegistrySetBuilder {
    private final List<Map.Entry<ResourceKey<? extends Registry<?>>, RegistryBootstrap<?>>> entries = new ArrayList<>();

    @FunctionalInterface
    public interface RegistryBootstrap<T> {
        void run(BootstrapContext<T> context);
    }

    public <T> RegistrySetBuilder add(ResourceKey<? extends Registry<T>> key, RegistryBootstrap<T> bootstrap) {
        entries.add(Map.entry(key, bootstrap));
        return this;
    }

    /**
     * Runs the bootstraps and returns the built-in registries with the built ones.
     *
     * @throws IllegalStateException when an entry is referred to but never registered
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RegistryAccess.Frozen build(RegistryAccess builtIn) {
        Map<ResourceKey<? extends Registry<?>>, MappedRegistry<?>> built = new LinkedHashMap<>();
        for (var entry : entries) built.computeIfAbsent(entry.getKey(), key -> new MappedRegistry(key));
        for (var entry : entries) {
            MappedRegistry registry = built.get(entry.getKey());
            ((RegistryBootstrap) entry.getValue()).run(new BootstrapContext<>() {
                @Override
                public Holder.Reference register(ResourceKey key, Object value) {
                    return registry.register(key, value);
                }

                @Override
                public HolderGetter lookup(ResourceKey key) {
                    MappedRegistry<?> other = built.get(key);
                    if (other == null) return builtIn.lookupOrThrow(key);
                    return new HolderGetter() {
                        @Override
                        public Optional get(ResourceKey entryKey) {
                            return Optional.of(other.getOrCreateHolder(entryKey));
                        }

                        @Override
                        public Optional get(net.minecraft.tags.TagKey tag) {
                            return other.get(tag);
                        }
                    };
                }
            });
        }
        List<String> unbound = new ArrayList<>();
        built.values().forEach(registry -> registry.unboundKeys().forEach(key -> unbound.add(key.toString())));
        if (!unbound.isEmpty()) throw new IllegalStateException("Unbound values in registries: " + unbound);
        return new RegistryAccess.ImmutableRegistryAccess(Stream.concat(builtIn.registries(), built.values().stream()));
    }
}
