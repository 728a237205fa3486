// Stand-in for Minecraft (not served from Maven Central): every state of an owner, one per combination of property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    /**
     * Properties keep the order in which they were added, while Minecraft sorts them by name, so
     * the order of states, the state any() returns and the order of valueNames can differ from
     * Minecraft.
     */
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> propertiesByName, Factory<O, S> factory) {
        this.owner = owner;
        this.propertiesByName = propertiesByName;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : propertiesByName.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        List<S> all = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            S s = factory.create(owner, java.util.Collections.unmodifiableMap(c));
            byValues.put(c, s);
            all.add(s);
        }
        for (S s : all) {
            Map<Property<?>, Map<Comparable<?>, S>> table = new HashMap<>();
            for (Property<?> p : propertiesByName.values()) {
                Map<Comparable<?>, S> row = new HashMap<>();
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(s.getValues());
                    key.put(p, v);
                    row.put(v, byValues.get(key));
                }
                table.put(p, row);
            }
            s.setNeighbours(table);
        }
        this.states = List.copyOf(all);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public S any() {
        return states.getFirst();
    }

    /** Null when the owner has no property of that name. */
    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    /** The state with these property values by name, unnamed properties taken from the given base; empty for a bad name or value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Optional<S> fromNames(S base, Map<String, String> names) {
        S s = base;
        for (Map.Entry<String, String> e : names.entrySet()) {
            Property p = propertiesByName.get(e.getKey());
            if (p == null) return Optional.empty();
            Optional<Comparable> v = p.getValue(e.getValue());
            if (v.isEmpty()) return Optional.empty();
            s = (S) s.setValue(p, v.get());
        }
        return Optional.of(s);
    }

    @Override
    public String toString() {
        return "StateDefinition{owner=" + owner + ", properties=" + propertiesByName.keySet() + "}";
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are rejected here; Minecraft also rejects a property with
                // fewer than two possible values, or with names outside lowercase letters, digits
                // and underscores.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has duplicate property: " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            // The default-state function is ignored in this stub, while Minecraft uses it when
            // building the codec for the states.
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
