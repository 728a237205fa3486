package de.seltavel.wover.structure.api.sdf.shape;

import de.seltavel.wunderlib.math.sdf.Affine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A set of path lines.
 * <p>
 * Lines are linked to a parent line by the sample index they take off from, a line without a
 * parent has the parent index -1. A parent is always listed before the lines that take off from it.
 */
public record PathGraph(
        List<Line> lines,
        boolean grounded,
        @Nullable String terrain,
        Map<String, Integer> levels,
        double scale
) {
    /**
     * A graph of free lines, not grounded, without terrain or levels and with a scale of 1.
     */
    public static PathGraph free(List<Line> lines) {
        // Copies the list, so later changes to the caller's list do not reach the graph.
        return new PathGraph(List.copyOf(lines), false, null, Map.of(), 1.0);
    }

    /**
     * The largest root arc length over all lines.
     */
    public double far() {
        return far(null);
    }

    /**
     * The largest root arc length of the lines in {@code group}, or of all lines when the group is
     * not set.
     */
    public double far(@Nullable String group) {
        // Starts at 0, so an empty graph or a group with no lines gives 0.
        double far = 0;
        for (Line l : lines) {
            if (group != null && !group.equals(l.group())) continue;
            for (double a : l.rootArcs()) far = Math.max(far, a);
        }
        return far;
    }

    /**
     * The level count stored for this group, 0 if none is stored.
     */
    public int levels(String group) {
        return levels.getOrDefault(group, 0);
    }

    /**
     * The indices of the lines of this group at the given level. A negative level takes all levels.
     */
    public List<Integer> select(@Nullable String group, int level) {
        // The single level becomes the range level..level, which selects lines of exactly that
        // level.
        return select(group, level < 0 ? null : new SdfAttach.Levels(level, level));
    }

    /**
     * The indices of the lines of the group filtered by level range. A null group takes all line
     * groups and a null range takes all levels.
     */
    public List<Integer> select(@Nullable String group, SdfAttach.@Nullable Levels levels) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            if ((group == null || group.equals(l.group())) && (levels == null || levels.contains(l.level()))) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * A copy of a one line graph that is cut to the first n samples.
     */
    public PathGraph shortened(int n) {
        // The first line is read before the line count is checked. A graph whose first line has at
        // most n samples comes back unchanged, whatever its line count.
        Line l = lines.getFirst();
        if (n >= l.size()) return this;
        if (lines.size() != 1) {
            throw new IllegalStateException("only a graph of one line can be shortened");
        }
        Line c = new Line(l.parent(), l.fork(), l.joined(), l.level(), l.group(), l.rootArc(),
                Arrays.copyOf(l.x(), n),
                Arrays.copyOf(l.y(), n),
                Arrays.copyOf(l.z(), n),
                Arrays.copyOf(l.arc(), n),
                Arrays.copyOf(l.rootArcs(), n),
                l.radius() == null ? null : Arrays.copyOf(l.radius(), n),
                l.ground() == null ? null : Arrays.copyOf(l.ground(), n),
                l.widen() == null ? null : Arrays.copyOf(l.widen(), n)
        );
        return new PathGraph(List.of(c), grounded, terrain, levels, scale);
    }

    /**
     * This graph mapped through an affine transform.
     * <p>
     * With a uniform scale every sample widens by that scale. Otherwise the tangent of every line is
     * pulled through the matrix per sample and the widening is derived from the determinant and the
     * length of the mapped tangent.
     */
    public PathGraph mapped(Affine transform) {
        // The absolute value keeps the volume factor positive for mirroring transforms.
        double det = Math.abs(transform.determinant());
        double uniform = transform.uniformScale();
        // A non-uniform transform widens by the cube root of the volume factor. For example, a
        // transform that scales x by 2 and leaves y and z alone has det 2 and a scale of about
        // 1.26.
        double scale = Double.isNaN(uniform)
                ? PathContext.cleanFactor(Math.cbrt(det))
                : PathContext.cleanFactor(uniform);
        List<Line> out = new ArrayList<>(lines.size());
        for (Line l : lines) {
            int n = l.size();
            double[] x = new double[n];
            double[] y = new double[n];
            double[] z = new double[n];
            double[] widen = new double[n];
            for (int j = 0; j < n; j++) {
                x[j] = transform.applyX(l.x()[j], l.y()[j], l.z()[j]);
                y[j] = transform.applyY(l.x()[j], l.y()[j], l.z()[j]);
                z[j] = transform.applyZ(l.x()[j], l.y()[j], l.z()[j]);
                if (!Double.isNaN(uniform)) {
                    widen[j] = scale;
                } else {
                    //radius scale across the direction: sqrt(det / |M * t|)
                    int prev = Math.max(0, j - 1);
                    int next = Math.min(n - 1, j + 1);
                    double tx = l.x()[next] - l.x()[prev];
                    double ty = l.y()[next] - l.y()[prev];
                    double tz = l.z()[next] - l.z()[prev];
                    double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
                    if (tl > 1e-12) {
                        tx /= tl;
                        ty /= tl;
                        tz /= tl;
                    } else {
                        tx = 0;
                        ty = 1;
                        tz = 0;
                    }
                    double mx = transform.m00() * tx + transform.m01() * ty + transform.m02() * tz;
                    double my = transform.m10() * tx + transform.m11() * ty + transform.m12() * tz;
                    double mz = transform.m20() * tx + transform.m21() * ty + transform.m22() * tz;
                    // Using the same x-by-2 example before cleanFactor: a tangent along x maps to
                    // length 2, giving sqrt(2 / 2) = 1. A tangent along y maps to length 1, giving
                    // sqrt(2) ≈ 1.41.
                    widen[j] = PathContext.cleanFactor(Math.sqrt(det / Math.sqrt(mx * mx + my * my + mz * mz)));
                }
            }
            // This reads the already mapped parent from out. It relies on every parent being
            // listed before its children.
            if (l.joined() && l.parent() >= 0) {
                //a joined line starts with the widening of its parent at the fork sample
                widen[0] = out.get(l.parent()).widen()[l.fork()];
            }
            out.add(new Line(l.parent(), l.fork(), l.joined(), l.level(), l.group(), l.rootArc(),
                    x, y, z, l.arc(), l.rootArcs(), l.radius(), l.ground(), widen));
        }
        return new PathGraph(List.copyOf(out), grounded, terrain, levels, scale);
    }

    public @Nullable String terrain() {
        return terrain;
    }

    /**
     * One line of a graph.
     */
    public record Line(
            /** The parent line, -1 is a starting point */
            int parent,
            /** The sample index on the parent where this line takes off */
            int fork,
            /** Means this line starts at the fork sample of its parent */
            boolean joined,
            int level,
            String group,
            /** The root arc length at the start of this line */
            double rootArc,
            double[] x, double[] y, double[] z,
            /** The arc length per sample, starting at 0 on this line */
            double[] arc,
            /** The arc length per sample, rooted at the start of the graph */
            double[] rootArcs,
            /** The radius per sample */
            double @Nullable [] radius,
            /** The floor per sample */
            double @Nullable [] ground,
            /** The widening factor per sample, set when the graph is mapped */
            double @Nullable [] widen
    ) {
        public int size() {
            return x.length;
        }

        /**
         * The length of this line.
         */
        public double total() {
            // A line must have at least one sample, otherwise this index is -1.
            return arc[arc.length - 1];
        }

        /**
         * Returns a new array on each call.
         */
        public double[] pos(int j) {
            return new double[]{x[j], y[j], z[j]};
        }
    }
}
