package de.seltavel.wover.story.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.ApiStatus;

/** Per-player due times, in game time. */
@ApiStatus.Internal
public final class FeelingClock {
    private final Map<UUID, Long> due = new HashMap<>();

    /** The due time for this player; {@code -1} when none is set. */
    public long due(UUID player) {
        // An explicitly set due time of -1 cannot be told apart from no due time.
        return due.getOrDefault(player, -1L);
    }

    public void setDue(UUID player, long gameTime) {
        due.put(player, gameTime);
    }

    /** Forgets the due times of all players not in the given set. */
    public void retain(Set<UUID> present) {
        // Players outside the set read -1 again until a new due time is set.
        due.keySet().retainAll(present);
    }
}
