package de.seltavel.wover.feature.api.trees;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Labels leaves by their distance to the nearest log, the way vanilla
 * `LeavesBlock` does at runtime: logs sit at {@code 0}, their neighbours at
 * {@code 1}, and each further step adds one. A leaf that already reports a
 * smaller distance keeps it. Leaves at {@link #DECAY_DISTANCE} or beyond hold
 * no log in reach and are left out.
 */
public final class LeafReach {
    /** Leaves this far from wood decay. */
    public static final int DECAY_DISTANCE = 7;

    private LeafReach() {
    }

    /**
     * The positions a log within reach holds.
     */
    public static Set<BlockPos> held(
            BoundingBox bounds,
            Collection<BlockPos> logs,
            Function<BlockPos, OptionalInt> distanceAt
    ) {
        return distances(bounds, logs, distanceAt).keySet();
    }

    /**
     * Each held position with its distance to the nearest log; logs map to
     * {@code 0}. Only positions inside {@code bounds} are visited, and only
     * neighbours for which {@code distanceAt} reports a distance are followed.
     */
    public static Map<BlockPos, Integer> distances(
            BoundingBox bounds,
            Collection<BlockPos> logs,
            Function<BlockPos, OptionalInt> distanceAt
    ) {
        // Queue i holds positions at distance i. Distances of DECAY_DISTANCE or more are never
        // queued, so seven queues are enough.
        List<ArrayDeque<BlockPos>> queues = new ArrayList<>();
        for (int i = 0; i < DECAY_DISTANCE; i++) queues.add(new ArrayDeque<>());

        Map<BlockPos, Integer> held = new HashMap<>();
        // Copies keep the map keys stable. A duplicate log is harmless because putIfAbsent skips
        // its second visit. With no logs the result is empty.
        for (BlockPos log : logs) queues.get(0).add(log.immutable());

        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();

        // One queue per distance; always drain the lowest non-empty one first.
        int distance = 0;
        while (distance < DECAY_DISTANCE) {
            BlockPos pos = queues.get(distance).poll();
            if (pos == null) {
                distance++;
                continue;
            }
            if (!bounds.isInside(pos)) continue;
            // The first visit carries the smallest distance, because lower queues drain first, so
            // later visits are dropped.
            if (held.putIfAbsent(pos, distance) != null) continue;

            // Captured here because distance can drop below this value further down in this loop.
            int here = distance;
            for (Direction direction : Direction.values()) {
                neighbour.setWithOffset(pos, direction);
                if (!bounds.isInside(neighbour) || held.containsKey(neighbour)) continue;

                OptionalInt known = distanceAt.apply(neighbour);
                if (known.isEmpty()) continue;

                // A leaf that already reports a smaller distance keeps it. For example, a leaf
                // reporting 2 next to a position at 4 gets 2, not 5.
                int next = Math.min(known.getAsInt(), here + 1);
                if (next < DECAY_DISTANCE) {
                    queues.get(next).add(neighbour.immutable());
                    // Rewinds so the lower queue is drained before continuing.
                    if (next < distance) distance = next;
                }
            }
        }
        return held;
    }
}
