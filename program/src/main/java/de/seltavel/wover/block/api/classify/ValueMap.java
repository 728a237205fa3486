package de.seltavel.wover.block.api.classify;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * A layer of collected values. Scalar keys override; set-valued keys get join semantics
 * (add / remove / clear).
 *
 * Values are keyed by typed {@link ValueKey}.
 */
public final class ValueMap {
    /**
     * One layer's change to a set-valued key. Lookup applies it in order: if cleared, start from
     * empty; then take away removed; then put in added. add and remove keep the two sets disjoint.
     */
    private static final class SetOps {
        boolean cleared;
        final Set<Object> added = new LinkedHashSet<>();
        final Set<Object> removed = new LinkedHashSet<>();
    }

    private final Map<ValueKey<?>, Object> scalars = new LinkedHashMap<>();
    private final Map<ValueKey<?>, SetOps> sets = new LinkedHashMap<>();

    /** States the value; on a set-valued key this resets to exactly {@code value} (drops the result of any earlier {@code add}/{@code remove}/{@code clear} at the same level). */
    public <V> ValueMap put(ValueKey<V> key, V value) {
        // A null value fails this check too, because isInstance(null) is false.
        if (!key.type.isInstance(value)) {
            throw new IllegalArgumentException(
                    "Value for " + key.id + " must be a " + key.type.getSimpleName() + " but is " + value);
        }
        if (key.isSet()) {
            // a put on a set-valued key replaces the whole set (de-layers earlier add/remove/clear at this level)
            SetOps ops = ops(key);
            // Setting cleared together with the new elements makes lookup drop everything lower
            // layers contributed, so the layer states exactly this set.
            ops.cleared = true;
            ops.added.clear();
            ops.removed.clear();
            //noinspection unchecked
            ops.added.addAll((Set<Object>) value);
        } else {
            scalars.put(key, value);
        }
        return this;
    }

    /** States "like {@code block}" under {@link MaterialValues#LIKE}. */
    public ValueMap putLike(BlockKey<?> block) {
        scalars.put(MaterialValues.LIKE, block);
        return this;
    }

    /** If this map names a {@link MaterialValues#LIKE} block that is not registered, returns its id. Empty when unset or registered. */
    public Optional<Identifier> unregisteredLike() {
        return scalars.get(MaterialValues.LIKE) instanceof BlockKey<?> key && !BuiltInRegistries.BLOCK.containsKey(key.id)
                ? Optional.of(key.id)
                : Optional.empty();
    }

    public <E> ValueMap add(ValueKey.SetKey<E> key, E element) {
        SetOps ops = ops(key);
        // Taking the element out of removed means the latest add or remove at this level wins.
        ops.removed.remove(element);
        ops.added.add(element);
        return this;
    }

    public <E> ValueMap remove(ValueKey.SetKey<E> key, E element) {
        SetOps ops = ops(key);
        ops.added.remove(element);
        ops.removed.add(element);
        return this;
    }

    public <E> ValueMap clear(ValueKey.SetKey<E> key) {
        SetOps ops = ops(key);
        ops.cleared = true;
        ops.added.clear();
        ops.removed.clear();
        return this;
    }

    /**
     * This rejects scalar keys, so sets only ever holds set-valued keys.
     */
    private SetOps ops(ValueKey<?> key) {
        if (!key.isSet()) {
            throw new IllegalArgumentException(key.id + " is not a set-valued key");
        }
        return sets.computeIfAbsent(key, k -> new SetOps());
    }

    public boolean has(ValueKey<?> key) {
        // A set key counts as present even when its only ops are a remove or a clear.
        return scalars.containsKey(key) || sets.containsKey(key);
    }

    public Set<ValueKey<?>> keys() {
        Set<ValueKey<?>> keys = new LinkedHashSet<>(scalars.keySet());
        keys.addAll(sets.keySet());
        return Collections.unmodifiableSet(keys);
    }

    public boolean isEmpty() {
        return scalars.isEmpty() && sets.isEmpty();
    }

    /** A deep copy. */
    public ValueMap copy() {
        ValueMap copy = new ValueMap();
        copy.copyFrom(this);
        return copy;
    }

    void copyFrom(ValueMap other) {
        // This replaces all content rather than merging. New SetOps are made so later edits to
        // either map stay separate. Scalar values are shared by reference.
        scalars.clear();
        sets.clear();
        scalars.putAll(other.scalars);
        other.sets.forEach((k, v) -> {
            SetOps ops = sets.computeIfAbsent(k, x -> new SetOps());
            ops.cleared = v.cleared;
            ops.added.addAll(v.added);
            ops.removed.addAll(v.removed);
        });
    }

    /** Layers {@code other} on top: its keys override this map's, its set ops extend this map's. */
    public ValueMap merge(ValueMap other) {
        // Ops are applied in the same order lookup uses: clear, then removes, then adds. Example:
        // this map adds a; other removes a and adds b; the result removes a and adds b.
        scalars.putAll(other.scalars);
        other.sets.forEach((key, theirs) -> {
            SetOps ops = ops(key);
            if (theirs.cleared) {
                ops.cleared = true;
                ops.added.clear();
                ops.removed.clear();
            }
            for (Object removed : theirs.removed) {
                //noinspection unchecked
                remove((ValueKey.SetKey<Object>) key, removed);
            }
            for (Object added : theirs.added) {
                //noinspection unchecked
                add((ValueKey.SetKey<Object>) key, added);
            }
        });
        return this;
    }

    /**
     * Merges the layers (lowest first) into the effective value: the highest layer stating the scalar
     * wins; a layer that states a {@link MaterialValues#LIKE} block falls back to that block's value for
     * the key. Set-valued keys fold the layers in order.
     */
    public static <V> Optional<V> lookup(ValueKey<V> key, List<ValueMap> lowToHigh) {
        // A set key always yields a present Optional, holding an empty set when no layer touches
        // the key.
        if (key.isSet()) {
            Set<Object> result = new LinkedHashSet<>();
            for (ValueMap layer : lowToHigh) {
                SetOps ops = layer.sets.get(key);
                if (ops == null) {
                    continue;
                }
                if (ops.cleared) {
                    result.clear();
                }
                // Example: a lower layer adds {a, b} and a higher one removes a and adds c; the
                // result is {b, c}.
                result.removeAll(ops.removed);
                result.addAll(ops.added);
            }
            //noinspection unchecked
            return Optional.of((V) Collections.unmodifiableSet(result));
        }
        // Scalars are searched from the highest layer down. A layer's own value is checked before
        // its LIKE block, and both are checked before any lower layer, so a higher "like" beats a
        // lower direct value.
        for (int i = lowToHigh.size() - 1; i >= 0; i--) {
            ValueMap layer = lowToHigh.get(i);
            Object stated = layer.scalars.get(key);
            Object direct = stated instanceof BlockKey<?> likeKey ? likeKey.block() : stated;
            // If a stated BlockKey resolves to null, the layer counts as not stating the key.
            if (direct != null) {
                //noinspection unchecked
                return Optional.of((V) direct);
            }
            Object statedLike = layer.scalars.get(MaterialValues.LIKE);
            // Skipping LIKE itself stops the like block from being asked for its own LIKE.
            if (key != MaterialValues.LIKE
                    && (statedLike instanceof BlockKey<?> likeKey ? likeKey.block() : statedLike) instanceof Block liked) {
                Optional<V> fromLike = key.fromBlock(liked);
                if (fromLike.isPresent()) {
                    return fromLike;
                }
            }
        }
        return Optional.empty();
    }
}
