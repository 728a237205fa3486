package de.seltavel.wover.block.api.classify;

/**
 * Read surface handed to a {@link BlockFactory}: resolves both the
 * {@link MaterialValues} ({@link #value(ValueKey)}) and the kind-specific inputs
 * ({@link #input(InputKey)}) of the classification.
 */
public interface FactoryContext {
    <V> V value(ValueKey<V> key);

    <V> V input(InputKey<V> key);
}
