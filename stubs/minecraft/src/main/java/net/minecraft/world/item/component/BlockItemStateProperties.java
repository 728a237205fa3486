// Stand-in for Minecraft (not served from Maven Central): block-state values a block item places its block with, by property name.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    public static final Codec<BlockItemStateProperties> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> copy = new LinkedHashMap<>(properties);
        copy.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(copy));
    }

    /** Null when the property is not set or its value is not one of the property's. */
    public <T extends Comparable<T>> T get(Property<T> property) {
        String name = properties.get(property.getName());
        return name == null ? null : property.getValue(name).orElse(null);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
