package de.seltavel.wover.structure.api.sdf.shape;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A point on a line of a {@link PathGraph}.
 * <p>
 * {@code tx,ty,tz} is the unit tangent at the point, {@code tLine} the arc position normalized by the line's length,
 * {@code tRoot} the distance from the root normalized by the group's farthest distance, {@code kind} the flags below,
 * {@code index} the anchor's slot in the produced list, and {@code line}/{@code sample} its source polyline.
 */
record Anchor(
        double x, double y, double z, double tx, double ty, double tz, double tLine, double tRoot,
        double arc, double radius, int level, String group, int kind,
        int index, int line, int sample) {

    static final int NODE = 1, TIP = 2, START = 4, END = 8, FORK = 16, GROUNDED = 32;

    boolean is(int bit) {return (kind & bit) != 0;}

    double[] pos() {return new double[]{x, y, z};}

    double[] tangent() {return new double[]{tx, ty, tz};}

    /** One anchor per sample of the given lines, flagged as start, node, end, tip or fork, in (line, sample) order. */
    static List<Anchor> nodes(PathGraph g, List<Integer> lines, @Nullable Map<Integer, double[]> radius) {
        Set<Long> continued = new HashSet<>();
        Set<Long> forks = new HashSet<>();
        for (PathGraph.Line l : g.lines()) {
            if (l.parent() < 0) continue;
            forks.add(key(l.parent(), l.fork()));
            if (l.joined()) continued.add(key(l.parent(), l.fork()));
        }
        int grounded = g.grounded() ? GROUNDED : 0;
        List<Anchor> out = new ArrayList<>();
        for (int li : lines) {
            PathGraph.Line l = g.lines().get(li);
            double[] r = radius == null ? null : radius.get(li);
            double total = l.total(), far = g.far(l.group());
            // A joined line starts at j = 1, so its sample 0 gets no anchor and never carries
            // START.
            int n = l.size(), j0 = l.joined() ? 1 : 0;
            for (int j = j0; j < n; j++) {
                int kind = grounded;
                if (j > 0) kind |= NODE;
                if (j == 0) kind |= START;
                if (j == n - 1) {
                    kind |= END;
                    // An end counts as a tip only when no joined child line continues from that
                    // sample.
                    if (!continued.contains(key(li, j))) kind |= TIP;
                }
                if (forks.contains(key(li, j))) kind |= FORK;
                double[] t = tangent(l, j);
                out.add(new Anchor(l.x()[j], l.y()[j], l.z()[j], t[0], t[1], t[2],
                        total > 0 ? l.arc()[j] / total : 0.0,
                        far > 0 ? l.rootArcs()[j] / far : 0.0,
                        l.arc()[j], r == null ? 0.0 : r[j], l.level(), l.group(), kind, out.size(), li, j));
            }
        }
        return out;
    }

    /** Anchors along one line, spaced by salt-hashed steps between {@code min} and {@code max}, at most {@code limit}. */
    static List<Anchor> along(PathGraph g, int li, double min, double max, long salt,
                              double @Nullable [] radius, int limit) {
        PathGraph.Line l = g.lines().get(li);
        int n = l.size();
        double total = l.total(), far = g.far(l.group());
        List<Anchor> out = new ArrayList<>();
        if (n < 2) return out;
        int seg = 0;
        double d = min + (max - min) * SdfHash.unit(SdfHash.combine(salt, 0L));
        for (int k = 0; d <= total && out.size() < limit; k++) {
            while (seg < n - 2 && l.arc()[seg + 1] < d) seg++;
            double a0 = l.arc()[seg], len = l.arc()[seg + 1] - a0;
            // A zero-length segment places the anchor at its start sample.
            double f = len > 0 ? (d - a0) / len : 0.0;
            double dx = l.x()[seg + 1] - l.x()[seg], dy = l.y()[seg + 1] - l.y()[seg], dz = l.z()[seg + 1] - l.z()[seg];
            double[] t = unit(dx, dy, dz);
            double r = radius == null ? 0.0 : radius[seg] + (radius[seg + 1] - radius[seg]) * f;
            double root = l.rootArcs()[seg] + (l.rootArcs()[seg + 1] - l.rootArcs()[seg]) * f;
            out.add(new Anchor(l.x()[seg] + dx * f, l.y()[seg] + dy * f, l.z()[seg] + dz * f, t[0], t[1], t[2],
                    total > 0 ? d / total : 0.0, far > 0 ? root / far : 0.0,
                    d, r, l.level(), l.group(), g.grounded() ? GROUNDED : 0, k, li, seg));
            // Step k draws its hash with input 4 * (k + 1), while the first offset uses 0, so
            // every step gets its own value in [min, max].
            d += min + (max - min) * SdfHash.unit(SdfHash.combine(salt, 4L * (k + 1)));
        }
        return out;
    }

    /** Clamped central-difference tangent at sample {@code j}. */
    static double[] tangent(PathGraph.Line l, int j) {
        int n = l.size();
        // At either end the difference is one-sided; a single-sample line gives a = b = 0 and so
        // the fallback tangent.
        int a = Math.max(0, j - 1), b = Math.min(n - 1, j + 1);
        return unit(l.x()[b] - l.x()[a], l.y()[b] - l.y()[a], l.z()[b] - l.z()[a]);
    }

    private static double[] unit(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector falls back to (0, 1, 0) rather than dividing by zero.
        return len > 1e-12 ? new double[]{x / len, y / len, z / len} : new double[]{0, 1, 0};
    }

    /**
     * Line goes in the high 32 bits and sample in the low 32; the mask stops a negative sample
     * from sign-extending over the line bits.
     */
    private static long key(int line, int sample) {return ((long) line << 32) | (sample & 0xFFFFFFFFL);}
}
