package de.seltavel.wover.block.api.classify;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The two override registries: default inputs of a kind and values of a material, both namespaced by the mod that
 * registers them.
 */
public final class Overrides {
    /**
     * Nested as namespace, then kind, then input key, then value. These are plain HashMaps,
     * guarded by the Overrides.class lock taken by the synchronized statics and the blocks below.
     */
    private static final Map<String, Map<Kind, Map<InputKey<?>, Object>>> KIND_DEFAULTS = new HashMap<>();
    private static final Map<String, Map<Material, ValueMap>> MATERIAL_VALUES = new HashMap<>();

    private Overrides() {}

    /**
     * Overrides the default inputs of {@code kind} in the namespace of {@code core}.
     */
    public static KindOverride kind(ModCore core, Kind kind) {
        return new KindOverride(core.namespace, kind);
    }

    /**
     * Overrides values of {@code material} in the namespace of {@code core}.
     */
    public static MaterialOverride material(ModCore core, Material material) {
        return new MaterialOverride(core.namespace, material);
    }

    /**
     * Empty when the namespace, the kind or the key has no entry; there is no fallback to another
     * namespace.
     */
    public static synchronized Optional<Object> defaultInput(String namespace, Kind kind, InputKey<?> key) {
        return Optional.ofNullable(
                KIND_DEFAULTS.getOrDefault(namespace, Map.of()).getOrDefault(kind, Map.of()).get(key)
        );
    }

    /**
     * Present from the moment a MaterialOverride is created for the pair, even if nothing was set
     * through it.
     */
    public static synchronized Optional<ValueMap> materialValues(String namespace, Material material) {
        return Optional.ofNullable(MATERIAL_VALUES.getOrDefault(namespace, Map.of()).get(material));
    }

    public static final class KindOverride {
        private final String namespace;
        private final Kind kind;

        private KindOverride(String namespace, Kind kind) {
            this.namespace = namespace;
            this.kind = kind;
        }

        /**
         * A key the kind does not declare, or a value of the wrong type, is rejected.
         */
        public <V> KindOverride defaultInput(InputKey<V> key, V value) {
            // Only inputs the kind itself declares may get a default.
            if (!kind.inputs().contains(key)) {
                throw new IllegalArgumentException(
                        kind.id + " declares no input " + key.id
                );
            }
            // isInstance is false for null, so a null value is rejected here as well.
            if (!key.type.isInstance(value)) {
                throw new IllegalArgumentException(
                        "Input " + key.id + " must be a " + key.type.getSimpleName() + " but is " + value
                );
            }
            // Takes the same lock as the synchronized static readers, so reads never see a
            // half-built nested map.
            synchronized (Overrides.class) {
                // Setting the same key again replaces the earlier default.
                KIND_DEFAULTS.computeIfAbsent(namespace, n -> new HashMap<>())
                        .computeIfAbsent(kind, k -> new HashMap<>())
                        .put(key, value);
            }
            return this;
        }
    }

    public static final class MaterialOverride extends ValueMapBuilder<MaterialOverride> {
        private final ValueMap values;

        private MaterialOverride(String namespace, Material material) {
            // The map exists from the registration on, so an override naming nothing is still an override.
            synchronized (Overrides.class) {
                // A second override of the same material in the same namespace gets this same map,
                // so their values accumulate.
                this.values = MATERIAL_VALUES.computeIfAbsent(namespace, n -> new HashMap<>())
                        .computeIfAbsent(material, m -> new ValueMap());
            }
        }

        @Override
        protected ValueMap values() {
            // This is the registered map itself, not a copy.
            return values;
        }

        @Override
        protected MaterialOverride self() {
            return this;
        }
    }
}
