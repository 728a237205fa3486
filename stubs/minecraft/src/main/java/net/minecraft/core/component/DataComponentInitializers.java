// Stand-in for Minecraft (not served from Maven Central): the deferred component settings of items, run when an item is made.
package net.minecraft.core.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

public final class DataComponentInitializers {
    private DataComponentInitializers() {
    }

    @FunctionalInterface
    public interface Initializer<T> {
        void run(DataComponentMap.Builder builder, HolderLookup.Provider registries, ResourceKey<T> key);

        default Initializer<T> andThen(Initializer<T> next) {
            return (builder, registries, key) -> {
                run(builder, registries, key);
                next.run(builder, registries, key);
            };
        }
    }
}
