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
 * A path generator that grows a branching tree from a root point, either by RRT (rapidly-exploring
 * random tree) or by space colonization, towards target points scattered inside a shape. An optional
 * trunk is grown from the root to its point first.
 */
public record PathGrowth(
        SdfPoint root,
        Optional<SdfPoint> trunk,
        Algorithm algorithm,
        Scatter scatter,
        Segment segment,
        Colonization colonization
) implements SdfPathGenerator {
    /** The maximum number of tree nodes; also the upper limit for the scatter count */
    public static final int MAX_NODES = 4096;

    /**
     * Only scatter is required. The other fields fall back to the origin, RRT, or the DEFAULT
     * records.
     */
    static final MapCodec<PathGrowth> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            SdfPoint.CODEC.optionalFieldOf("root", SdfPoint.ORIGIN).forGetter(PathGrowth::root),
            SdfPoint.CODEC.optionalFieldOf("trunk").forGetter(PathGrowth::trunk),
            Algorithm.CODEC.optionalFieldOf("algorithm", Algorithm.RRT).forGetter(PathGrowth::algorithm),
            Scatter.CODEC.fieldOf("scatter").forGetter(PathGrowth::scatter),
            Segment.CODEC.optionalFieldOf("segment", Segment.DEFAULT).forGetter(PathGrowth::segment),
            Colonization.CODEC.optionalFieldOf("colonization", Colonization.DEFAULT).forGetter(PathGrowth::colonization)
    ).apply(i, PathGrowth::new));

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

    public enum Algorithm implements StringRepresentable {
        RRT("rrt"),
        SPACE_COLONIZATION("space_colonization");

        public static final Codec<Algorithm> CODEC = StringRepresentable.fromEnum(Algorithm::values);
        private final String name;

        Algorithm(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * The target points the tree grows towards: how many are scattered inside the shape, and the
     * minimum distance between them.
     */
    public record Scatter(SdfNode in, NumberValue count, NumberValue minDistance) {
        static final Codec<Scatter> CODEC = RecordCodecBuilder.create(i -> i.group(
                SdfNode.CODEC.fieldOf("in").forGetter(Scatter::in),
                NumberValue.CODEC.fieldOf("count").forGetter(Scatter::count),
                NumberValue.CODEC.optionalFieldOf("min_distance", NumberValue.ZERO)
                        .forGetter(Scatter::minDistance)
        ).apply(i, Scatter::new));
    }

    /** The growth step length and its random jitter */
    public record Segment(NumberValue length, NumberValue jitter) {
        static final Segment DEFAULT = new Segment(new NumberValue.Constant(2.0), new NumberValue.Constant(0.25));
        static final Codec<Segment> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("length", DEFAULT.length).forGetter(Segment::length),
                // jitter: random direction mixed into the growth steps, as a fraction of one step
                NumberValue.CODEC.optionalFieldOf("jitter", DEFAULT.jitter).forGetter(Segment::jitter)
        ).apply(i, Segment::new));
    }

    /**
     * Space colonization tuning: influence radius (how far a target attracts a node), kill radius (how
     * close a node has to get until the target counts as reached; zero or less means 1.5 segment lengths).
     */
    public record Colonization(NumberValue influence, NumberValue kill) {
        /**
         * A zero kill radius is replaced at resolve time by 1.5 segment lengths.
         */
        static final Colonization DEFAULT = new Colonization(new NumberValue.Constant(12.0), NumberValue.ZERO);
        static final Codec<Colonization> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("influence", DEFAULT.influence)
                        .forGetter(Colonization::influence),
                NumberValue.CODEC.optionalFieldOf("kill", DEFAULT.kill).forGetter(Colonization::kill)
        ).apply(i, Colonization::new));
    }

    /** One growing tree: node positions and the parent index of each node (-1 for the root) */
    private static final class Tree {
        /**
         * pos and parent are parallel lists, and index i in both describes the same node.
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

        boolean full() {
            return pos.size() >= max;
        }

        /**
         * parentIndex has to be an earlier index, because lines() accumulates arcs in index order.
         */
        int add(double[] p, int parentIndex) {
            pos.add(p);
            parent.add(parentIndex);
            return pos.size() - 1;
        }

        /**
         * Returns -1 only for an empty tree.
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

    private static double dist2(double[] p, double[] q) {
        double dx = q[0] - p[0];
        double dy = q[1] - p[1];
        double dz = q[2] - p[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Grows a chain of nodes from an existing node towards a target in steps of at most {@code len},
     * stopping early when the tree is full. The last step lands exactly on the target. Returns the
     * index of the last node of the chain.
     */
    private static int growPath(Tree t, int from, double[] target, double len, double jitter, long salt) {
        double[] p = t.pos.get(from);
        double dist = Math.sqrt(dist2(p, target));
        // If the target sits on the start node, nothing is added.
        if (dist < 1.0e-6) {
            return from;
        }
        // The small epsilon keeps an exact multiple from getting an extra step through rounding,
        // and the minimum keeps at least one step. For example, a distance of 6 with len 2 gives 3
        // steps of 2, and a distance of 5 gives ceil(2.5) = 3 steps of about 1.67.
        int steps = Math.max(1, (int) Math.ceil(dist / len - 1.0e-9));
        double[] d = {(target[0] - p[0]) / dist, (target[1] - p[1]) / dist, (target[2] - p[2]) / dist};
        int prev = from;
        // When the tree fills up, the chain stops short of the target and the last node added is
        // returned.
        for (int s = 1; s <= steps && !t.full(); s++) {
            double f = (double) s / steps;
            double[] q = {
                    p[0] + (target[0] - p[0]) * f,
                    p[1] + (target[1] - p[1]) * f,
                    p[2] + (target[2] - p[2]) * f
            };
            // Only the intermediate nodes are jittered, so the final node still lands exactly on
            // the target.
            if (s < steps && jitter > 0) {
                // hash-derived random offset perpendicular to the path direction, scaled by jitter * len
                long h = SdfHash.combine(salt, t.size());
                double[] r = {SdfHash.signed(SdfHash.combine(h, 1)), SdfHash.signed(SdfHash.combine(h, 2)), SdfHash.signed(SdfHash.combine(h, 3))};
                // This projection is subtracted below, which removes the component along the path
                // so the offset only bends the path sideways.
                double along = r[0] * d[0] + r[1] * d[1] + r[2] * d[2];
                for (int k = 0; k < 3; k++) {
                    q[k] += (r[k] - d[k] * along) * jitter * len;
                }
            }
            prev = t.add(q, prev);
        }
        return prev;
    }

    /** Distributes scatter points inside the shape's limits (rejection sampling over its bounds) */
    private static List<double[]> scatterTargets(BNode in, int count, double minDistance, long salt) {
        Aabb b = in.bounds(0.0);
        if (!b.isFinite()) {
            throw new IllegalArgumentException("path: growth: the scatter shape has no limits");
        }
        List<double[]> targets = new ArrayList<>();
        SdfHit hit = new SdfHit(SdfContext.EXACT);
        double min2 = minDistance * minDistance;
        // The sampling is bounded, so fewer than count targets, or none, come back when the shape
        // fills little of its bounds or min_distance is too large. For example, count 10 gives 600
        // tries.
        int tries = Math.max(200, count * 60);
        for (int i = 0; i < tries && targets.size() < count; i++) {
            long h = SdfHash.combine(salt, i);
            double x = b.minX() + (b.maxX() - b.minX()) * SdfHash.unit(SdfHash.combine(h, 1));
            double y = b.minY() + (b.maxY() - b.minY()) * SdfHash.unit(SdfHash.combine(h, 2));
            double z = b.minZ() + (b.maxZ() - b.minZ()) * SdfHash.unit(SdfHash.combine(h, 3));
            hit.at(x, y, z);
            in.eval(x, y, z, hit);
            // Only points with a negative distance, strictly inside the shape, are kept.
            if (hit.d < 0.0) {
                double[] p = {x, y, z};
                boolean ok = true;
                if (min2 > 0.0) {
                    for (double[] q : targets) {
                        if (dist2(p, q) < min2) {
                            ok = false;
                            break;
                        }
                    }
                }
                if (ok) {
                    targets.add(p);
                }
            }
        }
        return targets;
    }

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        ResolveContext c = pc.ctx();
        long salt = c.salted("growth");
        double len = segment.length().resolveConstant(c.sub("segment").sub("length"));
        double jit = segment.jitter().resolveConstant(c.sub("segment").sub("jitter"));
        // The negated comparison also rejects a NaN length.
        if (!(len >= 0.5) || jit < 0.0) {
            throw new IllegalArgumentException("path: growth: the segment length must be at least 0.5"
                    + " and the jitter not negative");
        }
        double[] rootPos = pc.point(root, "root", new double[]{0.0, 0.0, 0.0});
        ResolveContext sc = c.sub("scatter");
        // Rounds to the nearest integer, so 2.5 becomes 3 and 2.4 becomes 2.
        int count = (int) Math.floor(scatter.count().resolveConstant(sc.sub("count")) + 0.5);
        if (count < 1 || count > MAX_NODES) {
            throw new IllegalArgumentException("path: growth: scatter count must be between 1 and "
                    + MAX_NODES);
        }
        BNode region = scatter.in().resolve(sc.sub("in"));
        List<double[]> targets = scatterTargets(
                region, count,
                scatter.minDistance().resolveConstant(sc.sub("min_distance")),
                sc.salted("targets")
        );
        Tree tree = new Tree(MAX_NODES);
        // The root must be node 0 with parent -1. growRrt, the colonization stub and lines() all
        // read it there.
        tree.add(rootPos, -1);
        long pathSalt = SdfHash.combine(salt, 77);

        if (trunk.isPresent()) {
            // the trunk is grown from the root to its point before the branches
            growPath(tree, 0, pc.point(trunk.get(), "trunk", rootPos), len, jit, pathSalt);
        }

        if (algorithm == Algorithm.RRT) {
            growRrt(tree, targets, len, jit, pathSalt);
        } else {
            ResolveContext cc = c.sub("colonization");
            double influence = colonization.influence().resolveConstant(cc.sub("influence"));
            double kill = colonization.kill().resolveConstant(cc.sub("kill"));
            // For example, len 2 gives a kill radius of 3.
            if (kill <= 0.0) {
                kill = len * 1.5;
            }
            // The negated comparison also rejects NaN. A radius at or below one step could never
            // attract a node that is a step away.
            if (!(influence > len)) {
                throw new IllegalArgumentException("path: growth: colonization influence must be larger"
                        + " than the segment length");
            }
            growColonization(tree, targets, len, jit, influence, kill, pathSalt);
        }
        return List.of(PathGraph.free(lines(tree.pos, tree.parent)));
    }

    /**
     * Splits the tree into lines: one Line per run of consecutive nodes, each branch line starting at
     * its fork node on the parent line.
     */
    static List<PathGraph.Line> lines(List<double[]> pos, List<Integer> parent) {
        int n = pos.size();
        // Parents are always added before their children, so arc[p] is already final when node i
        // is reached.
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
        // The loop runs one past the end so that the last run is flushed.
        for (int i = 0; i <= n; i++) {
            // a node continues the current run if its parent is the node just before it
            boolean continues = i > 0 && i < n && parent.get(i) == i - 1;
            if (i > 0 && !continues) {
                out.add(line(pos, arc, run, parentLine, fork, level));
                run.clear();
            }
            if (i == n) {
                break;
            }
            // A new run that has a parent starts with the parent node, so the fork node appears on
            // both lines.
            if (i == 0 || !continues) {
                int p = parent.get(i);
                if (p >= 0) {
                    parentLine = lineOf[p];
                    fork = sampleOf[p];
                    // The parent's line is already in out because the current run was flushed
                    // above. The root line has level 0.
                    level = out.get(parentLine).level() + 1;
                    run.add(p);
                }
            }
            // This is the index the current run will get once it is flushed.
            lineOf[i] = out.size();
            // On branch lines this count includes the prepended fork node, so sample 0 is the
            // fork.
            sampleOf[i] = run.size();
            run.add(i);
        }
        return out;
    }

    private static PathGraph.Line line(
            List<double[]> pos, double[] nodeArc, List<Integer> run, int parent, int fork, int level
    ) {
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
            // arc is measured from the first sample of this line, rootArcs from the tree root
            arc[j] = rootArcs[j] - rootArcs[0];
        }
        return new PathGraph.Line(parent, fork, parent >= 0, level, "", rootArcs[0],
                x, y, z, arc, rootArcs, null, null, null);
    }

    /**
     * RRT: every target point grows the tree from its nearest node towards itself; a target closer
     * than 40% of a step length to the tree is treated as covered.
     */
    private static void growRrt(Tree tree, List<double[]> targets, double len, double jit, long salt) {
        double[] root = tree.pos.get(0);
        // process in order of distance from the root, ties by index: the tree grows outward
        List<double[]> order = new ArrayList<>(targets);
        double[] key = new double[order.size()];
        Integer[] idx = new Integer[order.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
            key[i] = dist2(root, order.get(i));
        }
        // Ties are broken by index so the order, and with it the tree, is deterministic.
        Arrays.sort(idx, (a, b) -> key[a] != key[b]
                ? Double.compare(key[a], key[b])
                : Integer.compare(a, b));
        for (int i : idx) {
            if (tree.full()) {
                break;
            }
            double[] target = order.get(i);
            // The tree always holds at least the root here, so near is never -1.
            int near = tree.nearest(target);
            // 0.16 is 0.4 squared, so for len 2 any target within 0.8 of a node is skipped.
            if (dist2(tree.pos.get(near), target) < len * len * 0.16) {
                continue;
            }
            growPath(tree, near, target, len, jit, salt);
        }
    }

    /**
     * Space colonization: the targets act as attractors; every node grows one step towards the average
     * direction of the targets it is nearest to within the influence radius, and a target is removed
     * once a node is inside the kill radius. Growth stops when no target is left, no node grew, the
     * tree is full or after 400 iterations.
     */
    void growColonization(
            Tree tree, List<double[]> targets, double len, double jit, double influence, double kill, long salt
    ) {
        boolean[] alive = new boolean[targets.size()];
        Arrays.fill(alive, true);
        // without a trunk, first grow a stub from the root towards the nearest target so that the
        // tree comes within the influence radius
        if (trunk.isEmpty() && !targets.isEmpty()) {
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
            // The stub ends 0.6 * influence short of the nearest target. For example, with
            // influence 12 and d 30, f = 1 - 7.2/30 = 0.76, so it stops 7.2 away, inside the
            // influence radius.
            if (d > influence * 0.8) {
                double f = 1.0 - influence * 0.6 / d;
                growPath(tree, 0, new double[]{
                        r[0] + (near[0] - r[0]) * f,
                        r[1] + (near[1] - r[1]) * f,
                        r[2] + (near[2] - r[2]) * f
                }, len, jit, salt);
            }
        }
        for (int iteration = 0; iteration < 400 && !tree.full(); iteration++) {
            // The size is fixed at the start of the iteration. Nodes added in this pass get no
            // pull until the next iteration, and the arrays stay in range.
            int n = tree.size();
            double[] ax = new double[n];
            double[] ay = new double[n];
            double[] az = new double[n];
            int[] pulls = new int[n];
            boolean anyAlive = false;
            for (int j = 0; j < targets.size(); j++) {
                if (!alive[j]) {
                    continue;
                }
                anyAlive = true;
                double[] t = targets.get(j);
                int best = -1;
                // Starting at influence squared means only nodes strictly inside the radius count.
                // Each target pulls only its single nearest node.
                double bd = influence * influence;
                for (int i = 0; i < n; i++) {
                    double d = dist2(tree.pos.get(i), t);
                    if (d < bd) {
                        bd = d;
                        best = i;
                    }
                }
                if (best < 0) {
                    continue;
                }
                double[] p = tree.pos.get(best);
                double d = Math.sqrt(bd);
                // A target lying on a node gives no direction, so it is skipped instead of
                // dividing by zero.
                if (d < 1.0e-9) {
                    continue;
                }
                // Unit vectors are summed so each target pulls equally hard regardless of
                // distance.
                ax[best] += (t[0] - p[0]) / d;
                ay[best] += (t[1] - p[1]) / d;
                az[best] += (t[2] - p[2]) / d;
                pulls[best]++;
            }
            // This is checked before growing, so no node is added once every target has been
            // reached.
            if (!anyAlive) {
                break;
            }
            int added = 0;
            for (int i = 0; i < n && !tree.full(); i++) {
                if (pulls[i] == 0) {
                    continue;
                }
                double dx = ax[i];
                double dy = ay[i];
                double dz = az[i];
                double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Opposing pulls can cancel out, and that node is then left ungrown.
                if (l < 1.0e-9) {
                    continue;
                }
                dx /= l;
                dy /= l;
                dz /= l;
                // iteration * 4096 + i stays distinct per node and iteration because i is below
                // MAX_NODES, which is 4096.
                long h = SdfHash.combine(salt, 1000L + (long) iteration * 4096L + i);
                // Jitter is added to the unit direction, so jit is relative to one step. The sum
                // is renormalised below, so every new node is exactly len from its parent.
                dx += SdfHash.signed(SdfHash.combine(h, 1)) * jit;
                dy += SdfHash.signed(SdfHash.combine(h, 2)) * jit;
                dz += SdfHash.signed(SdfHash.combine(h, 3)) * jit;
                double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (m < 1.0e-9) {
                    continue;
                }
                double[] p = tree.pos.get(i);
                tree.add(new double[]{p[0] + dx / m * len, p[1] + dy / m * len, p[2] + dz / m * len}, i);
                added++;
            }
            // The kill test also covers the nodes added in this iteration.
            double k2 = kill * kill;
            for (int j = 0; j < targets.size(); j++) {
                if (!alive[j]) {
                    continue;
                }
                for (int i = 0; i < tree.size(); i++) {
                    if (dist2(tree.pos.get(i), targets.get(j)) < k2) {
                        alive[j] = false;
                        break;
                    }
                }
            }
            // Targets reached in this pass have already been removed, so the next iteration's
            // anyAlive check still sees the correct state.
            if (added == 0) {
                // no node grew in this iteration: the remaining targets cannot be reached
                break;
            }
        }
    }
}
