package de.seltavel.wover.block.api.classify;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * What a handler sees of one block during resolution: the block's identity, the resolved values, the effective
 * inputs, and the ways a handler can add traits, flags and property writes.
 */
public interface ResolveContext {
    Identifier blockId();

    /**
     * Empty when the block being resolved has no variant.
     */
    Optional<Variant> variant();

    /**
     * Empty when the block being resolved has no finish.
     */
    Optional<Finish> finish();

    <V> V value(ValueKey<V> key);

    <V> V input(InputKey<V> key);

    /** Direct writes to the block properties. */
    PropertySink properties();

    void addTrait(BlockTrait trait);

    void addFlag(Flag flag);

    boolean states(Flag flag);

    /** Whether the factory that builds this block declares {@code form}. */
    boolean isOfForm(BlockForm form);
}
