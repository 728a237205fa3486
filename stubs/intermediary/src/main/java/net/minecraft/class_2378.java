// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a registry (Registry), whose
// values are shown under their intermediary type.
package net.minecraft;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Registry;

public final class class_2378<T> {
    private final Registry<?> registry;
    private final Function<Object, T> wrap;

    @SuppressWarnings("unchecked")
    <M> class_2378(Registry<M> registry, Function<M, T> wrap) {
        this.registry = registry;
        this.wrap = value -> wrap.apply((M) value);
    }

    /** entrySet */
    public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        Set<Map.Entry<class_5321<T>, T>> entries = new LinkedHashSet<>();
        for (var entry : registry.entrySet()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(class_5321.of(entry.getKey()), wrap.apply(entry.getValue())));
        }
        return entries;
    }
}
