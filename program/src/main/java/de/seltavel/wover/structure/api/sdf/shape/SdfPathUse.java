package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * What happens with a path: every use may limit how much of a candidate it
 * can use ({@link #limit}) and {@link #build appends} its shapes as group
 * slots.
 */
public interface SdfPathUse {
    /**
     * A candidate with room for at least this many points is taken at once.
     */
    int MIN_SAMPLES = 8;
    /**
     * A candidate with less room than this is never picked.
     */
    int MIN_USABLE = 3;

    String type();

    /**
     * How many points of the first line of a candidate this use can use
     * from its start. {@link Integer#MAX_VALUE}: no limit.
     */
    default int limit(PathContext pc, PathGraph g) {
        // A use that keeps this default never narrows the pick.
        return Integer.MAX_VALUE;
    }

    /**
     * Appends the shape slots of this use to {@code out}.
     */
    void build(PathContext pc, PathGraph graph, PathOut out);

    /**
     * What the uses add: the slots, the radii of the lines and the channel.
     */
    final class PathOut {
        final List<BGroup.Slot> slots = new ArrayList<>();
        final Map<Integer, double[]> radius = new HashMap<>();
        private final @Nullable PathGraph candidate;
        @Nullable BStream channel;
        PathChannel.@Nullable Plan plan;
        int channelWater = -1;
        @Nullable
        PathGraph planned;
        final boolean renormalize;

        PathOut(@Nullable PathGraph candidate, boolean renormalize) {
            this.candidate = candidate;
            this.renormalize = renormalize;
        }

        /**
         * Adds a shape slot.
         */
        public void add(BGroup.Slot slot) {
            slots.add(slot);
        }

        /**
         * Records the radius of a line. The first one recorded per line wins.
         */
        public void radius(int line, double[] radius) {
            this.radius.putIfAbsent(line, radius);
        }

        /**
         * The picked candidate. {@code null} for an open path
         * ({@link SdfPathGenerator#grounded()} {@code == false}).
         */
        public @Nullable
        PathGraph candidate() {
            return this.candidate;
        }
    }

    /**
     * The picked candidate and the number of points it is cut down to.
     */
    record Picked(PathGraph graph, int limit) {
    }

    /**
     * Picks the candidate all uses have room on: the room is the smallest
     * limit of all uses on the first line. The first candidate with at least
     * {@link #MIN_SAMPLES} points of room is taken, otherwise the one with
     * the most room of at least {@link #MIN_USABLE}; without any, the path
     * has no room.
     */
    static Picked pick(List<PathContext> pcs, List<PathGraph> candidates, List<? extends SdfPathUse> uses, String noRoom) {
        Picked best = null;
        for (int i = 0; i < candidates.size(); i++) {
            PathGraph g = candidates.get(i);
            // The room starts at the point count of the first line, and each use can only lower
            // it. Example: 20 points with uses limiting to 12 and 6 gives a room of 6. That is
            // below MIN_SAMPLES, so it is only kept as the best so far, and a later candidate with
            // room 8 is taken at once.
            int limit = Math.min(Integer.MAX_VALUE, g.lines().getFirst().size());
            for (int u = 0; u < uses.size(); u++) {
                // pcs and uses are paired by index, so pcs must be at least as long as uses.
                limit = Math.min(limit, uses.get(u).limit(pcs.get(u), g));
            }
            // Candidates with fewer than MIN_USABLE points of room are skipped even if nothing
            // else fits. In that case SdfNoRoom is thrown.
            if (limit < SdfPathUse.MIN_USABLE) continue;
            if (limit >= SdfPathUse.MIN_SAMPLES) return new Picked(g, limit);
            // Strictly more room is needed to replace the best, so among equal rooms the earlier
            // candidate wins.
            if (best == null || limit > best.limit()) best = new Picked(g, limit);
        }
        if (best == null) throw new SdfNoRoom(noRoom);

        return best;
    }

    static void register(String type, MapCodec<? extends SdfPathUse> codec) {
        if (SdfPathUse.Types.TYPES.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("path use type " + type + " is registered already");
        }
    }

    Codec<SdfPathUse> CODEC = Codec.lazyInitialized(() -> Codec.STRING.partialDispatch("type",
            v -> DataResult.success(v.type()),
            k -> {
                MapCodec<? extends SdfPathUse> c = SdfPathUse.Types.TYPES.get(k);
                return c == null
                        ? DataResult.error(() -> "Unknown path use type '" + k
                        + "' (" + String.join(", ", SdfPathUse.Types.TYPES.keySet().stream().sorted().toList()) + ")")
                        : DataResult.success(c);
            }));

    final class Types {
        private Types() {}

        static final Map<String, MapCodec<? extends SdfPathUse>> TYPES;

        static {
            TYPES = new ConcurrentHashMap<>();
            TYPES.put("solid", PathSolid.MAP);
            TYPES.put("channel", PathChannel.MAP);
            TYPES.put("place", SdfAttach.MAP);
            TYPES.put("anchors", PathAnchors.MAP);
            TYPES.put("trail", PathTrail.MAP);
            TYPES.put("fall", PathFall.MAP);
        }
    }
}
