/*
 * Grows a tree of 3D nodes from a root point toward targets scattered inside an SDF region, then
 * hands that tree out as the lines of one free PathGraph. candidates resolves and checks every
 * parameter, scatters the targets, seeds node 0 at the root and may extend a trunk. It then runs
 * either the multi target RRT growth or space colonization. All of them share the Tree's parallel
 * position and parent lists; node 0 is the only node with parent -1, and every later node's parent
 * has a lower index, which lines relies on. Offsets and samples come from SdfHash values combined
 * from salts drawn from the resolve context.
 */
package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.SdfContext;
import de.seltavel.wunderlib.math.sdf.SdfHash;
import de.seltavel.wunderlib.math.sdf.SdfHit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * A path that is grown as a tree from a root toward a set of targets scattered inside a shape.
 * <p>
 * <ul><li>rrt</li><li>space_colonization</li></ul>
 * <p>
 * An optional trunk is grown from the root first. The grown tree is handed out as one free
 * {@link PathGraph}.
 */
public record PathGrowth(
        SdfPoint root,
        Optional<SdfPoint> trunk,
        Algorithm algorithm,
        Scatter scatter,
        Segment segment,
        Colonization colonization
) implements SdfPathGenerator {
    /**
     * Caps both the number of tree nodes and the resolved scatter count.
     */
    public static final int MAX_NODES = 4096;
    /**
     * Only scatter is required; a missing root falls back to SdfPoint.ORIGIN and a missing
     * algorithm to RRT.
     */
    static final MapCodec<PathGrowth> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            SdfPoint.CODEC.optionalFieldOf("root", SdfPoint.ORIGIN).forGetter(PathGrowth::root),
            SdfPoint.CODEC.optionalFieldOf("trunk").forGetter(PathGrowth::trunk),
            Algorithm.CODEC.optionalFieldOf("algorithm", Algorithm.RRT).forGetter(PathGrowth::algorithm),
            Scatter.CODEC.fieldOf("scatter").forGetter(PathGrowth::scatter),
            Segment.CODEC.optionalFieldOf("segment", Segment.DEFAULT).forGetter(PathGrowth::segment),
            Colonization.CODEC.optionalFieldOf("colonization", Colonization.DEFAULT).forGetter(PathGrowth::colonization)
    ).apply(i, PathGrowth::new));

    public enum Algorithm implements StringRepresentable {
        RRT("rrt"),
        SPACE_COLONIZATION("space_colonization");

        public static final Codec<Algorithm> CODEC = StringRepresentable.fromEnum(Algorithm::values);

        private final String name;

        Algorithm(String n) {
            name = n;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Where the targets of the grow are scattered, the distance keeps them apart.
     */
    public record Scatter(SdfNode in, NumberValue count, NumberValue minDistance) {
        /**
         * When min_distance is left out it is NumberValue.ZERO; scatterTargets checks spacing only
         * when the resolved distance squared is above 0.
         */
        static final Codec<Scatter> CODEC = RecordCodecBuilder.create(i -> i.group(
                SdfNode.CODEC.fieldOf("in").forGetter(Scatter::in),
                NumberValue.CODEC.fieldOf("count").forGetter(Scatter::count),
                NumberValue.CODEC.optionalFieldOf("min_distance", NumberValue.ZERO).forGetter(Scatter::minDistance)
        ).apply(i, Scatter::new));
    }

    /**
     * length is the step size of both growth modes; jitter scales a sideways offset that is a
     * signed hash value times jitter times length, so with the default 0.25 and 2.0 the factor is
     * 0.5.
     */
    public record Segment(NumberValue length, NumberValue jitter) {
        static final Segment DEFAULT = new Segment(
                new NumberValue.Constant(2.0),
                new NumberValue.Constant(0.25)
        );
        static final Codec<Segment> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("length", DEFAULT.length).forGetter(Segment::length),
                NumberValue.CODEC.optionalFieldOf("jitter", DEFAULT.jitter).forGetter(Segment::jitter)
        ).apply(i, Segment::new));
    }

    /**
     * influence is the radius inside which a target pulls its nearest node, kill the distance at
     * which any node removes a target; a resolved kill that is not positive becomes 1.5 times the
     * segment length, so length 2 gives kill 3.
     */
    public record Colonization(NumberValue influence, NumberValue kill) {
        static final Colonization DEFAULT = new Colonization(
                new NumberValue.Constant(12.0),
                NumberValue.ZERO
        );
        static final Codec<Colonization> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("influence", DEFAULT.influence).forGetter(Colonization::influence),
                NumberValue.CODEC.optionalFieldOf("kill", DEFAULT.kill).forGetter(Colonization::kill)
        ).apply(i, Colonization::new));
    }

    @Override
    public String type() {
        return "growth";
    }

    @Override
    public SdfAttach.T defaultT() {
        return SdfAttach.T.ROOT;
    }

    @Override
    public boolean forks() {
        return true;
    }

    //region the grown tree

    private static final class Tree {
        /**
         * Indexed by node id; parent.get(i) is the index of the node i grew from.
         */
        final List<double[]> pos = new ArrayList<>();
        final List<Integer> parent = new ArrayList<>();
        final int max;

        Tree(int max) {
            this.max = max;
        }

        int size() {
            return pos.size();
        }

        /**
         * Callers check this before each add, so the tree never grows beyond max.
         */
        boolean full() {
            return pos.size() >= max;
        }

        int add(double[] p, int parentIndex) {
            pos.add(p);
            parent.add(parentIndex);
            return pos.size() - 1;
        }

        /**
         * Linear scan that returns -1 only for an empty tree; with the strict comparison a tie
         * keeps the lower index.
         */
        int nearest(double[] p) {
            int best = -1;
            double bd = Double.POSITIVE_INFINITY;
            for (int i = 0; i < pos.size(); i++) {
                double d = dist2(pos.get(i), p);
                if (d < bd) {
                    bd = d;
                    best = i;
                }
            }
            return best;
        }
    }

    /**
     * Squared distance; callers compare it against squared thresholds and take a square root only
     * where a real length is needed.
     */
    private static double dist2(double[] p, double[] q) {
        double dx = q[0] - p[0];
        double dy = q[1] - p[1];
        double dz = q[2] - p[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Grows a jittered straight line from node {@code from} to the target in steps of at most
     * {@code len}. The last step lands on the target unless the tree fills up first.
     */
    private static int growPath(Tree t, int from, double[] target, double len, double jitter, long salt) {
        // Returns the last node added, or from itself when the target coincides with it or the
        // tree is already full.
        double[] p = t.pos.get(from);
        double dist = Math.sqrt(dist2(p, target));
        if (dist < 1.0e-6) return from;
        // The small epsilon keeps exact multiples from adding a step: dist 4 with len 2 gives
        // ceil(1.999…) = 2 steps, while dist 4.1 gives 3 steps of about 1.37.
        int steps = Math.max(1, (int) Math.ceil(dist / len - 1.0e-9));
        double[] d = {
                (target[0] - p[0]) / dist,
                (target[1] - p[1]) / dist,
                (target[2] - p[2]) / dist
        };
        int prev = from;
        for (int s = 1; s <= steps && !t.full(); s++) {
            // Each point is taken from the straight line at fraction s/steps rather than from the
            // previous node, so jitter never accumulates and every unjittered step is dist/steps,
            // at most len.
            double f = (double) s / steps;
            double[] q = {
                    p[0] + (target[0] - p[0]) * f,
                    p[1] + (target[1] - p[1]) * f,
                    p[2] + (target[2] - p[2]) * f
            };
            // The last step gets no jitter so the final node sits exactly on the target; the hash
            // is keyed by the current tree size so each node gets its own offset.
            if (s < steps && jitter > 0) {
                long h = SdfHash.combine(salt, t.size());
                double[] r = {
                        SdfHash.signed(SdfHash.combine(h, 1)),
                        SdfHash.signed(SdfHash.combine(h, 2)),
                        SdfHash.signed(SdfHash.combine(h, 3))
                };
                //keep the jitter across the direction
                double along = r[0] * d[0] + r[1] * d[1] + r[2] * d[2];
                // Removing the along-direction part leaves r only in the plane normal to d, so
                // jitter moves a node sideways without changing how far along the line it is.
                for (int k = 0; k < 3; k++) {
                    q[k] += (r[k] - d[k] * along) * jitter * len;
                }
            }
            // Each node's parent is the one just added, giving consecutive indices that lines
            // later joins into a single line.
            prev = t.add(q, prev);
        }
        return prev;
    }

    private static List<double[]> scatterTargets(BNode in, int count, double minDistance, long salt) {
        // The box of bounds(0.0) is the sampling volume, so a region with infinite bounds cannot
        // be sampled and is rejected.
        Aabb b = in.bounds(0.0);
        if (!b.isFinite()) {
            throw new IllegalArgumentException("path: growth: the scatter shape has no limits");
        }
        List<double[]> targets = new ArrayList<>();
        SdfHit hit = new SdfHit(SdfContext.EXACT);
        double min2 = minDistance * minDistance;
        // At least 200 tries or 60 per target, e.g. 600 for count 10; the loop ends early once
        // count targets are found, but it may also return fewer, even none, if samples rarely land
        // inside.
        int tries = Math.max(200, count * 60);
        for (int i = 0; i < tries && targets.size() < count; i++) {
            long h = SdfHash.combine(salt, i);
            double x = b.minX() + (b.maxX() - b.minX()) * SdfHash.unit(SdfHash.combine(h, 1));
            double y = b.minY() + (b.maxY() - b.minY()) * SdfHash.unit(SdfHash.combine(h, 2));
            double z = b.minZ() + (b.maxZ() - b.minZ()) * SdfHash.unit(SdfHash.combine(h, 3));
            hit.at(x, y, z);
            in.eval(x, y, z, hit);
            // A negative distance means the sample lies inside the region.
            if (hit.d < 0) {
                double[] p = {x, y, z};
                boolean ok = true;
                // Every candidate is checked against all accepted targets, so spacing costs grow
                // with the square of the count.
                if (min2 > 0) {
                    for (double[] q : targets) {
                        if (dist2(p, q) < min2) {
                            ok = false;
                            break;
                        }
                    }
                }
                if (ok) targets.add(p);
            }
        }
        return targets;
    }

    //endregion

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        ResolveContext c = pc.ctx();
        long salt = c.salted("growth");
        double len = segment.length().resolveConstant(c.sub("segment").sub("length"));
        double jit = segment.jitter().resolveConstant(c.sub("segment").sub("jitter"));
        // Written as !(len >= 0.5) so a NaN length is rejected as well.
        if (!(len >= 0.5) || jit < 0) {
            throw new IllegalArgumentException(
                    "path: growth: the segment length must be at least 0.5 and the jitter not negative"
            );
        }
        double[] rootPos = pc.point(root, "root", new double[]{0, 0, 0});
        ResolveContext sc = c.sub("scatter");
        // Rounds to the nearest whole number: 2.5 gives 3 and 2.4 gives 2.
        int count = (int) Math.floor(scatter.count().resolveConstant(sc.sub("count")) + 0.5);
        if (count < 1 || count > MAX_NODES) {
            throw new IllegalArgumentException("path: growth: scatter count must be between 1 and " + MAX_NODES);
        }
        BNode region = scatter.in().resolve(sc.sub("in"));
        List<double[]> targets = scatterTargets(
                region, count,
                scatter.minDistance().resolveConstant(sc.sub("min_distance")),
                sc.salted("targets")
        );
        // The root is node 0, so the trunk and the RRT ordering both start from index 0.
        Tree tree = new Tree(MAX_NODES);
        tree.add(rootPos, -1);
        long pathSalt = SdfHash.combine(salt, 77);
        if (trunk.isPresent()) {
            // A trunk point equal to the root makes growPath return at once and adds nothing.
            growPath(tree, 0, pc.point(trunk.get(), "trunk", rootPos), len, jit, pathSalt);
        }
        if (algorithm == Algorithm.RRT) {
            growRrt(tree, targets, len, jit, pathSalt);
        } else {
            ResolveContext cc = c.sub("colonization");
            double influence = colonization.influence().resolveConstant(cc.sub("influence"));
            double kill = colonization.kill().resolveConstant(cc.sub("kill"));
            // Replaces any non-positive kill, including the default, with 1.5 times the segment
            // length.
            if (kill <= 0) kill = len * 1.5;
            // The negated comparison also rejects a NaN influence.
            if (!(influence > len)) {
                throw new IllegalArgumentException(
                        "path: growth: colonization influence must be larger than the segment length"
                );
            }
            growColonization(tree, targets, len, jit, influence, kill, pathSalt);
        }
        // Exactly one candidate is returned.
        return List.of(PathGraph.free(lines(tree.pos, tree.parent)));
    }

    /**
     * Splits the node tree into parent linked lines. A line runs on while the parent of each node is
     * the node before it; the next line starts with the parent node of the node that breaks the run.
     */
    static List<PathGraph.Line> lines(List<double[]> pos, List<Integer> parent) {
        // Builds each node's arc length from the root by adding edge lengths; this works in one
        // pass because every parent index is lower than its child's.
        int n = pos.size();
        double[] arc = new double[n];
        for (int i = 1; i < n; i++) {
            int p = parent.get(i);
            arc[i] = arc[p] + Math.sqrt(dist2(pos.get(p), pos.get(i)));
        }
        int[] lineOf = new int[n];
        int[] sampleOf = new int[n];
        List<PathGraph.Line> out = new ArrayList<>();
        List<Integer> run = new ArrayList<>();
        int parentLine = -1;
        int fork = -1;
        int level = 0;
        // The loop runs to n inclusive so the last open run is flushed as a line.
        for (int i = 0; i <= n; i++) {
            // A node continues the current run only when its parent is the node directly before
            // it.
            boolean continues = i > 0 && i < n && parent.get(i) == i - 1;
            if (i > 0 && !continues) {
                out.add(line(pos, arc, run, parentLine, fork, level));
                run.clear();
            }
            if (i == n) break;
            if (i == 0 || !continues) {
                int p = parent.get(i);
                if (p >= 0) {
                    parentLine = lineOf[p];
                    fork = sampleOf[p];
                    level = out.get(parentLine).level() + 1;
                    run.add(p);
                }
            }
            // out.size() is the index the current run will get once it is flushed.
            lineOf[i] = out.size();
            sampleOf[i] = run.size();
            run.add(i);
        }
        return out;
    }

    private static PathGraph.Line line(List<double[]> pos, double[] nodeArc, List<Integer> run, int parent, int fork, int level) {
        int m = run.size();
        double[] x = new double[m];
        double[] y = new double[m];
        double[] z = new double[m];
        double[] arc = new double[m];
        double[] rootArcs = new double[m];
        for (int j = 0; j < m; j++) {
            double[] p = pos.get(run.get(j));
            x[j] = p[0];
            y[j] = p[1];
            z[j] = p[2];
            rootArcs[j] = nodeArc[run.get(j)];
            arc[j] = rootArcs[j] - rootArcs[0];
        }
        // Every line with a parent is marked joined; arc restarts at 0 while rootArcs keeps the
        // distance from the root, the group is empty and radius, ground and widen are left null.
        return new PathGraph.Line(parent, fork, parent >= 0, level, "", rootArcs[0], x, y, z, arc, rootArcs, null, null, null);
    }

    /**
     * The multi target rrt variant. Targets are visited from the nearest to the farthest from the
     * root, and a path grows to each from its nearest node. Targets already close to a node are
     * skipped.
     */
    private static void growRrt(Tree tree, List<double[]> targets, double len, double jit, long salt) {
        // Targets are sorted by squared distance to the root, ties broken by original index, so
        // the visit order is fixed.
        double[] root = tree.pos.get(0);
        List<double[]> order = new ArrayList<>(targets);
        double[] key = new double[order.size()];
        Integer[] idx = new Integer[order.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
            key[i] = dist2(root, order.get(i));
        }
        Arrays.sort(idx, (a, b) -> key[a] != key[b]
                ? Double.compare(key[a], key[b])
                : Integer.compare(a, b));
        for (int i : idx) {
            if (tree.full()) break;
            double[] target = order.get(i);
            int near = tree.nearest(target);
            // Skips targets within 0.4 len of an existing node, since 0.16 len² is (0.4 len)²:
            // with len 2, anything closer than 0.8.
            if (dist2(tree.pos.get(near), target) < len * len * 0.16) {
                continue;
            }
            growPath(tree, near, target, len, jit, salt);
        }
    }

    /**
     * Space colonization.
     */
    void growColonization(
            Tree tree, List<double[]> targets, double len, double jit, double influence, double kill, long salt
    ) {
        // alive marks targets that no node has come within kill of yet.
        boolean[] alive = new boolean[targets.size()];
        Arrays.fill(alive, true);
        // Only without a trunk and with targets: if the nearest target is beyond 0.8 influence,
        // the root grows straight toward it and stops 0.6 influence short; influence 12 and
        // distance 30 give f = 1 − 7.2/30 = 0.76.
        if (trunk.isEmpty() && !targets.isEmpty()) {
            //without a trunk, first grow from the root toward the nearest target until it is within influence
            double[] r = tree.pos.get(0);
            double best = Double.POSITIVE_INFINITY;
            double[] near = null;
            for (double[] t : targets) {
                double d = dist2(r, t);
                if (d < best) {
                    best = d;
                    near = t;
                }
            }
            double d = Math.sqrt(best);
            if (d > influence * 0.8) {
                double f = 1.0 - influence * 0.6 / d;
                growPath(tree, 0, new double[]{
                        r[0] + (near[0] - r[0]) * f,
                        r[1] + (near[1] - r[1]) * f,
                        r[2] + (near[2] - r[2]) * f
                }, len, jit, salt);
            }
        }
        // At most 400 rounds, each adding at most one child per pulled node.
        for (int iteration = 0; iteration < 400 && !tree.full(); iteration++) {
            int n = tree.size();
            double[] ax = new double[n];
            double[] ay = new double[n];
            double[] az = new double[n];
            int[] pulls = new int[n];
            boolean anyAlive = false;
            // Each live target pulls only its nearest node strictly within influence; a target
            // with no node in range stays alive but adds nothing.
            for (int j = 0; j < targets.size(); j++) {
                if (!alive[j]) continue;
                anyAlive = true;
                double[] t = targets.get(j);
                int best = -1;
                double bd = influence * influence;
                for (int i = 0; i < n; i++) {
                    double d = dist2(tree.pos.get(i), t);
                    if (d < bd) {
                        bd = d;
                        best = i;
                    }
                }
                if (best < 0) continue;
                double[] p = tree.pos.get(best);
                double d = Math.sqrt(bd);
                // A target lying on its nearest node has no direction and is skipped.
                if (d < 1.0e-9) continue;
                ax[best] += (t[0] - p[0]) / d;
                ay[best] += (t[1] - p[1]) / d;
                az[best] += (t[2] - p[2]) / d;
                pulls[best]++;
            }
            if (!anyAlive) break;
            int added = 0;
            // Only nodes present at the start of the round can grow, so children added now are
            // pulled from the next round on; pulls that cancel out give no growth.
            for (int i = 0; i < n && !tree.full(); i++) {
                if (pulls[i] == 0) continue;
                double dx = ax[i];
                double dy = ay[i];
                double dz = az[i];
                double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (l < 1.0e-9) continue;
                dx /= l;
                dy /= l;
                dz /= l;
                // i is below n, which is at most 4096, so iteration * 4096 + i gives each round
                // and node a distinct hash key.
                long h = SdfHash.combine(salt, 1000L + iteration * 4096L + i);
                dx += SdfHash.signed(SdfHash.combine(h, 1)) * jit;
                dy += SdfHash.signed(SdfHash.combine(h, 2)) * jit;
                dz += SdfHash.signed(SdfHash.combine(h, 3)) * jit;
                double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (m < 1.0e-9) continue;
                double[] p = tree.pos.get(i);
                tree.add(new double[]{
                        p[0] + dx / m * len,
                        p[1] + dy / m * len,
                        p[2] + dz / m * len
                }, i);
                added++;
            }
            // Any node within kill of a target, including those just added, removes it.
            double k2 = kill * kill;
            for (int j = 0; j < targets.size(); j++) {
                if (!alive[j]) continue;
                for (int i = 0; i < tree.size(); i++) {
                    if (dist2(tree.pos.get(i), targets.get(j)) < k2) {
                        alive[j] = false;
                        break;
                    }
                }
            }
            // Stops once no node grew, for example when every live target is out of range of all
            // nodes.
            if (added == 0) break;
        }
    }
}
