package de.seltavel.wover.item.impl.classify;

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
 * A registry of named entries that resolve through codecs by their id.
 *
 * @param <T> the entry type
 */
public final class IdRegistry<T> {
    private final String what;
    private final Function<T, Identifier> idOf;
    /**
     * LinkedHashMap keeps registration order for all().
     */
    private final Map<Identifier, T> entries = new LinkedHashMap<>();

    public IdRegistry(String what, Function<T, Identifier> idOf) {
        this.what = what;
        this.idOf = idOf;
    }

    /**
     * Registers an entry.
     *
     * @param entry the entry
     * @param <E>   the specific entry type
     * @return the entry, to keep a reference when registering statically
     * @throws IllegalStateException when the id is already taken
     */
    public synchronized <E extends T> E register(E entry) {
        Identifier id = idOf.apply(entry);
        // The first registration wins: a duplicate id throws and leaves the existing entry in
        // place.
        if (entries.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate " + what + ": " + id);
        }
        return entry;
    }

    /**
     * Looks up an entry.
     *
     * @param id the entry id
     * @return the entry, empty when unknown
     */
    public synchronized Optional<T> get(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }

    /**
     * @return all registered entries in registration order
     */
    public synchronized Collection<T> all() {
        // This returns a snapshot, so later registrations do not show up in a collection already
        // returned.
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    /**
     * A codec that reads and writes entries by their id.
     *
     * @return the codec
     */
    public Codec<T> byNameCodec() {
        // The lookup happens at decode time, so entries registered after the codec is built still
        // resolve. An unknown id yields an error result, not an exception.
        return Identifier.CODEC.comapFlatMap(
                id -> get(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown " + what + " " + id)),
                idOf
        );
    }
}
