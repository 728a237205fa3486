package de.seltavel.wover.story.impl.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;

/**
 * Reports a removal only once it survived the grace window. Entries whose
 * position changed get their timer restarted; entries no longer missing are
 * forgotten.
 */
@ApiStatus.Internal
public final class GraceTracker<K> {
    private record Seen(long chunk, long since) {
    }

    private final Map<K, Seen> seen = new HashMap<>();

    /**
     * Updates against {@code missing} (key → chunk) and returns the keys that
     * have been missing unchanged for at least {@code grace}. They are
     * removed from the tracking.
     */
    public List<K> update(Map<K, Long> missing, long now, long grace) {
        // Keys that are no longer missing are forgotten, so they time out from scratch if they go
        // missing again.
        seen.keySet().retainAll(missing.keySet());
        List<K> due = new ArrayList<>();
        missing.forEach((key, chunk) -> {
            Seen previous = seen.get(key);
            // A new key, or one seen in a different chunk, starts its timer at now. It cannot be
            // due on that same update, even with grace 0.
            if (previous == null || previous.chunk() != chunk) {
                seen.put(key, new Seen(chunk, now));
            } else if (now - previous.since() >= grace) {
                due.add(key);
                // Reported once, then untracked. If it is still missing on the next update, it
                // starts a fresh window.
                seen.remove(key);
            }
        });
        return due;
    }

    /** Forgets everything. */
    public void clear() {
        seen.clear();
    }

    public int size() {
        return seen.size();
    }
}
