// Stand-in for Minecraft (not served from Maven Central): lists the holders and tags of a registry; Provider gives one lookup per registry.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    Stream<HolderSet.Named<T>> listTags();

    default Stream<ResourceKey<T>> listElementIds() {
        return listElements().map(Holder.Reference::key);
    }

    interface RegistryLookup<T> extends HolderLookup<T>, HolderOwner<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        /** A lookup that hands its calls on to another. */
        interface Delegate<T> extends RegistryLookup<T> {
            RegistryLookup<T> parent();

            @Override
            default ResourceKey<? extends Registry<? extends T>> key() {
                return parent().key();
            }

            @Override
            default Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return parent().get(key);
            }

            @Override
            default Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return parent().get(tag);
            }

            @Override
            default Stream<Holder.Reference<T>> listElements() {
                return parent().listElements();
            }

            @Override
            default Stream<HolderSet.Named<T>> listTags() {
                return parent().listTags();
            }
        }
    }

    interface Provider {
        Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys();

        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
