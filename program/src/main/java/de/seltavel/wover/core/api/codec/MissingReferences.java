package de.seltavel.wover.core.api.codec;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Collects the registry references that do not resolve while a data object is being decoded.
 *
 * <p>Use {@link #block} and {@link #item} while decoding; outside of a {@link #collect} scope they are ignored.
 */
@ApiStatus.Internal
public final class MissingReferences {
    /**
     * Sets made by collector keep first-seen order and drop repeated ids.
     */
    public record Found(Set<Identifier> blocks, Set<Identifier> items) {
        public boolean isEmpty() {
            return blocks.isEmpty() && items.isEmpty();
        }
    }

    private static final ThreadLocal<Found> CURRENT = new ThreadLocal<>();

    private MissingReferences() {
    }

    /** Decode {@code body} with {@code found} as the active collector. Scopes nest and restore on exit. */
    public static <T> T collect(Found found, Supplier<T> body) {
        // Keep the outer collector so that a nested scope hands it back on exit.
        Found previous = CURRENT.get();
        CURRENT.set(found);
        try {
            return body.get();
        } finally {
            // Remove rather than set null, so that no entry is left on the thread once the
            // outermost scope ends.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    public static Found collector() {
        return new Found(new LinkedHashSet<>(), new LinkedHashSet<>());
    }

    /**
     * Only the current thread's scope is used; with no active scope the id is dropped.
     */
    public static void block(Identifier id) {
        Found found = CURRENT.get();
        if (found != null) found.blocks.add(id);
    }

    static void item(Identifier id) {
        Found found = CURRENT.get();
        if (found != null) found.items.add(id);
    }
}
