/*
 * Holds a kind and its material plus everything authored on top: an optional variant and finish,
 * typed inputs and overrides, flags and custom traits. The Builder type-checks inputs and
 * overrides as they come in, and build() copies all of it into a snapshot whose maps keep
 * insertion order and cannot be modified. toBuilder() copies a snapshot back into a new builder,
 * so a derived classification, such as the wall's in BlockDefinition, can be made without touching
 * the original.
 */
package de.seltavel.wover.block.api.classify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Everything a definition authored, frozen into an immutable snapshot.
 */
public final class BlockClassification {
    /**
     * Taken from the kind rather than set on its own.
     */
    public final Category category;
    public final Kind kind;
    public final Optional<Variant> variant;
    public final Optional<Finish> finish;
    public final MaterialInstance material;
    /**
     * Each value was checked on entry to be an instance of its key's type.
     */
    public final Map<InputKey<?>, Object> inputs;
    public final Map<ValueKey<?>, Object> overrides;
    public final List<Flag> flags;
    public final List<BlockTrait> customTraits;

    private BlockClassification(Builder b) {
        this.category = b.kind.category;
        this.kind = b.kind;
        this.variant = Optional.ofNullable(b.variant);
        this.finish = Optional.ofNullable(b.finish);
        this.material = b.material;
        // Copied, so later changes to the builder do not reach this snapshot.
        this.inputs = Collections.unmodifiableMap(new LinkedHashMap<>(b.inputs));
        this.overrides = Collections.unmodifiableMap(new LinkedHashMap<>(b.overrides));
        // List.copyOf throws NullPointerException on a null flag or trait, so such an entry fails
        // at build, not when added.
        this.flags = List.copyOf(b.flags);
        this.customTraits = List.copyOf(b.customTraits);
    }

    public static Builder of(Kind kind, MaterialInstance material) {
        return new Builder(kind, material);
    }

    public Builder toBuilder() {
        // A fresh builder with copies of every field; changing it leaves this snapshot as it is.
        Builder b = new Builder(kind, material);
        b.variant = variant.orElse(null);
        b.finish = finish.orElse(null);
        b.inputs.putAll(inputs);
        b.overrides.putAll(overrides);
        b.flags.addAll(flags);
        b.customTraits.addAll(customTraits);
        return b;
    }

    public static final class Builder {
        private final Kind kind;
        private final MaterialInstance material;
        // Both are optional.
        private Variant variant;
        private Finish finish;
        private final Map<InputKey<?>, Object> inputs = new LinkedHashMap<>();
        private final Map<ValueKey<?>, Object> overrides = new LinkedHashMap<>();
        private final List<Flag> flags = new ArrayList<>();
        private final List<BlockTrait> customTraits = new ArrayList<>();

        private Builder(Kind kind, MaterialInstance material) {
            this.kind = kind;
            this.material = material;
        }

        public Builder variant(Variant variant) {
            // Kinds are compared by identity; a variant of any other kind throws.
            if (variant.kind != kind) {
                throw new IllegalArgumentException(
                        variant.id + " belongs to " + variant.kind.id + ", not to " + kind.id
                );
            }
            this.variant = variant;
            return this;
        }

        /**
         * The finish this classification builds.
         */
        public Builder finish(Finish finish) {
            this.finish = finish;
            return this;
        }

        public <V> Builder input(InputKey<V> key, V value) {
            // isInstance is false for null, so a null value throws as well; putting the same key
            // again replaces its value.
            if (!key.type.isInstance(value)) {
                throw new IllegalArgumentException(
                        "Input " + key.id + " must be a " + key.type.getSimpleName() + " but is " + value
                );
            }
            inputs.put(key, value);
            return this;
        }

        public <V> Builder override(ValueKey<V> key, V value) {
            if (!key.type.isInstance(value)) {
                throw new IllegalArgumentException(
                        "Override of " + key.id + " must be a " + key.type.getSimpleName() + " but is " + value
                );
            }
            overrides.put(key, value);
            return this;
        }

        public Builder override(ValueKey<MaterialValues.Strength> key, float destroy, float explosion) {
            // E.g. (2.0f, 6.0f) becomes Strength(2.0, 6.0) and then passes the same type check.
            return override(key, new MaterialValues.Strength(destroy, explosion));
        }

        public Builder flag(Flag flag) {
            flags.add(flag);
            return this;
        }

        public Builder addTrait(BlockTrait trait) {
            customTraits.add(trait);
            return this;
        }

        public BlockClassification build() {
            return new BlockClassification(this);
        }
    }
}
