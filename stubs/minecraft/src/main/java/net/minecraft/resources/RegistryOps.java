// Stand-in for Minecraft (not served from Maven Central): a DynamicOps that hands every call to another and carries the registries, so codecs can resolve holders and tags.
package net.minecraft.resources;

import java.util.Optional;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public final class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        super(delegate instanceof RegistryOps<T> ops ? ops.delegate : delegate);
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return registries.lookup(key).map(lookup -> (HolderGetter<E>) lookup);
    }

    /** The getter of a registry from ops that are RegistryOps, else an error. */
    public static <T, E> DataResult<HolderGetter<E>> getter(DynamicOps<T> ops, ResourceKey<? extends Registry<? extends E>> key) {
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Not a registry ops");
        return registryOps.<E>getter(key).map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + key));
    }

    @Override
    public String toString() {
        return "RegistryOps[" + delegate + "]";
    }
}
