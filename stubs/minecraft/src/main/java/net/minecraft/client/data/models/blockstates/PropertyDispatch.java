// Stand-in for Minecraft (not served from Maven Central): what a block state file shows for each combination of property values.
package net.minecraft.client.data.models.blockstates;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Builds block state entries keyed by property values: the C1 or C2 subclass fixes the properties,
 * each select joins name=value pairs in that order into one key, a later select with the same
 * values replaces the earlier entry, and MultiVariantGenerator.with copies the entries.
 */
public abstract class PropertyDispatch<V> {
    private final List<Property<?>> properties;
    private final Map<String, V> entries = new LinkedHashMap<>();

    PropertyDispatch(List<Property<?>> properties) {
        this.properties = properties;
    }

    /** The entries by variant key ("axis=x,part=middle"). */
    public Map<String, V> entries() {
        return entries;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void put(List<? extends Comparable<?>> values, V value) {
        String key = "";
        for (int i = 0; i < properties.size(); i++) {
            Property property = properties.get(i);
            key += (i == 0 ? "" : ",") + property.getName() + "=" + property.getName((Comparable) values.get(i));
        }
        entries.put(key, value);
    }

    public static <V, T1 extends Comparable<T1>> C1<V, T1> initial(Property<T1> p1) {
        return new C1<>(p1);
    }

    public static <V, T1 extends Comparable<T1>, T2 extends Comparable<T2>> C2<V, T1, T2> initial(Property<T1> p1, Property<T2> p2) {
        return new C2<>(p1, p2);
    }

    public static final class C1<V, T1 extends Comparable<T1>> extends PropertyDispatch<V> {
        C1(Property<T1> p1) {
            super(List.of(p1));
        }

        public C1<V, T1> select(T1 v1, V value) {
            put(List.of(v1), value);
            return this;
        }
    }

    public static final class C2<V, T1 extends Comparable<T1>, T2 extends Comparable<T2>> extends PropertyDispatch<V> {
        C2(Property<T1> p1, Property<T2> p2) {
            super(List.of(p1, p2));
        }

        public C2<V, T1, T2> select(T1 v1, T2 v2, V value) {
            put(List.of(v1, v2), value);
            return this;
        }
    }

    @Override
    public String toString() {
        return entries.keySet().stream().collect(Collectors.joining(" "));
    }
}
