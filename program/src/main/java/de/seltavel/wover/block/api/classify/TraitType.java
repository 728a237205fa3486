package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * The identity and serialization of one kind of {@link BlockTrait}.
 * <p>
 * Obtain an instance through {@link Traits#runtime} or {@link Traits#datagenOnly}; the constructor is
 * package-private.
 *
 * @param <T> the trait instance this type resolves to.
 */
public final class TraitType<T extends BlockTrait> {
    public final Identifier id;
    /**
     * Always present for runtime types; a datagen-only type may or may not have one.
     */
    public final Optional<MapCodec<T>> codec;
    /**
     * Whether this type was registered through {@link Traits#runtime}.
     */
    public final boolean runtime;
    /** Builds a fresh trait instance; present only for datagen-only types. */
    public final Optional<Supplier<T>> factory;

    /**
     * Package-private so that every instance goes through Traits and is registered there.
     */
    TraitType(Identifier id, Optional<MapCodec<T>> codec, boolean runtime, Optional<Supplier<T>> factory) {
        this.id = id;
        this.codec = codec;
        this.runtime = runtime;
        this.factory = factory;
    }

    /** The trait of this type attached to {@code block}, if any. */
    public Optional<T> get(Block block) {
        // Looked up by identity, so only this registered instance matches.
        return RuntimeTraits.find(block, this);
    }

    public boolean has(Block block) {
        return get(block).isPresent();
    }

    @Override
    public String toString() {
        // Produces text such as TraitType[<id>, runtime] or TraitType[<id>, datagen].
        return "TraitType[" + id + (runtime ? ", runtime" : ", datagen") + "]";
    }
}
