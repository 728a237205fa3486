package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * A tiny append-only registry keyed by an {@link Identifier}.
 *
 * <p>
 * It holds a set of ids, a lookup by id and a codec that round-trips through it, so that
 * the registries built on it do not each repeat the bookkeeping.
 *
 * <p>
 * Access is synchronized, so registration and reads may happen from different threads.
 *
 * @param <T> the registered value; it has to name itself, which keeps {@link #register}
 *            from repeating the id next to the value it already belongs to
 */
public final class IdRegistry<T> {
    private final String what;
    private final Function<T, Identifier> idOf;
    /**
     * Insertion order is kept, which is the registration order that all() promises.
     */
    private final Map<Identifier, T> entries = new LinkedHashMap<>();

    /**
     * @param what what the entries are, for error messages ({@code "material"}, {@code "group"})
     * @param idOf the entry's own id — every entry registered below carries one, which is
     *             why the id is not passed to {@link #register} as well
     */
    public IdRegistry(String what, Function<T, Identifier> idOf) {
        this.what = what;
        this.idOf = idOf;
    }

    /**
     * Adds a value under its own id. Returns it, so that a definition can be written inline
     * and fed into the code that uses it.
     */
    public synchronized T register(T entry) {
        var id = idOf.apply(entry);
        // The first entry under an id stays; a second value with the same id throws instead of
        // replacing it.
        if (entries.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate " + what + ": " + id);
        }
        return entry;
    }

    /** Finds a registered value, or nothing — an unknown id is not an error here. */
    public synchronized Optional<T> get(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }

    /** Every registered value, in registration order; a snapshot, stable against later registration. */
    public synchronized Collection<T> all() {
        // This is a copy, so callers can iterate it without holding the lock and are not affected
        // by later registration.
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    /**
     * A codec that round-trips a value through its id.
     *
     * <p>
     * Decoding looks the id up in this registry; encoding writes the entry's own id.
     */
    public Codec<T> byNameCodec() {
        // The lookup happens when decoding, so an id that is registered only after parsing fails
        // with "Unknown <what> <id>".
        return Identifier.CODEC.comapFlatMap(
                id -> get(id).<DataResult<T>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown " + what + " " + id)),
                idOf
        );
    }
}
