package de.seltavel.wover.block.api.classify;

/**
 * Base for builders that write {@link ValueKey} values into an owned {@link ValueMap}.
 */
public abstract class ValueMapBuilder<B extends ValueMapBuilder<B>> {
    /** The backing map this accessor writes into, owned by the concrete builder. */
    protected abstract ValueMap values();

    /** The concrete builder, so accessors return the concrete builder type for chaining. */
    protected abstract B self();

    /** Sets a key's value. */
    public <V> B value(ValueKey<V> key, V value) {
        values().put(key, value);
        return self();
    }

    /** States "like {@code block}". */
    public B likeBlock(BlockKey<?> block) {
        values().putLike(block);
        return self();
    }

    /** Adds one element to a set-valued key. */
    public <E> B value(ValueKey.SetKey<E> key, E element) {
        // Unlike value(ValueKey, V) on a set key, this keeps elements added earlier at this level.
        values().add(key, element);
        return self();
    }

    // sets a strength from its destroy time and explosion resistance
    public B value(ValueKey<MaterialValues.Strength> key, float destroy, float explosion) {
        // Both numbers are wrapped into a Strength and stored as an ordinary scalar value.
        return value(key, new MaterialValues.Strength(destroy, explosion));
    }

    /** Removes one element from a set-valued key. */
    public <E> B without(ValueKey.SetKey<E> key, E element) {
        values().remove(key, element);
        return self();
    }

    /** Clears a set-valued key entirely. */
    public <E> B clear(ValueKey.SetKey<E> key) {
        values().clear(key);
        return self();
    }
}
