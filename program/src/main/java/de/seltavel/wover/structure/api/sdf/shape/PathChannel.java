package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BStream;
import de.seltavel.wunderlib.math.sdf.BankProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * A channel carved along a generator that follows the ground. Plans a stepped bed level per sample
 * of the generator's first line - flat treads of at least {@code min_run} samples, each sitting
 * {@code drop} below the lowest nearby ground - and ends where the banks rise more than
 * {@code max_cut} above the bed. Resolves to a {@code BStream} slot.
 */
public record PathChannel(
        Span width,
        Span depth,
        NumberValue drop,
        int minRun,
        NumberValue bed,
        NumberValue bank,
        NumberValue maxCut,
        Optional<BankProfile> banks,
        Roles roles,
        Flow flow,
        /**
         * Whether the built plan is marked open at its start (see {@link Plan#withOpenStart()}).
         */
        boolean openStart
) implements SdfPathUse {
    /**
     * TO_START selects the rising planner, and TO_END the falling one.
     */
    public enum Flow implements StringRepresentable {
        TO_END("to_end"),
        TO_START("to_start");

        public static final Codec<Flow> CODEC = StringRepresentable.fromEnum(Flow::values);
        private final String name;

        Flow(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * min_run must lie in 1..16. Only the width and the depth are required.
     */
    static final MapCodec<PathChannel> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Span.CODEC.fieldOf("width").forGetter(PathChannel::width),
            Span.CODEC.fieldOf("depth").forGetter(PathChannel::depth),
            NumberValue.CODEC.optionalFieldOf("drop", NumberValue.ONE).forGetter(PathChannel::drop),
            Codec.intRange(1, 16)
                 .optionalFieldOf("min_run", 2)
                 .forGetter(PathChannel::minRun),
            NumberValue.CODEC.optionalFieldOf("bed", new NumberValue.Constant(1.4))
                             .forGetter(PathChannel::bed),
            NumberValue.CODEC.optionalFieldOf("bank", new NumberValue.Constant(2.5))
                             .forGetter(PathChannel::bank),
            NumberValue.CODEC.optionalFieldOf("max_cut", new NumberValue.Constant(7.0))
                             .forGetter(PathChannel::maxCut),
            BankProfile.CODEC.optionalFieldOf("banks").forGetter(PathChannel::banks),
            Roles.CODEC.optionalFieldOf("roles", Roles.DEFAULT).forGetter(PathChannel::roles),
            Flow.CODEC.optionalFieldOf("flow", Flow.TO_END).forGetter(PathChannel::flow),
            Codec.BOOL.optionalFieldOf("open_start", false).forGetter(PathChannel::openStart)
    ).apply(i, PathChannel::new));

    /** How far a wanted level may lie below the start level before a rising plan ends. */
    static final double RISING_SLACK = 1.0;

    @Override
    public String type() {
        return "channel";
    }

    /** Start and end value of one stream property, resolved along the line. */
    public record Span(NumberValue start, NumberValue end) {
        /**
         * A missing end takes the start value. Encoding always writes end.
         */
        static final Codec<Span> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.fieldOf("start").forGetter(Span::start),
                NumberValue.CODEC.optionalFieldOf("end").forGetter(s -> Optional.of(s.end))
        ).apply(i, (s, e) -> new Span(s, e.orElse(s))));
    }

    /** The palette role names for the water, the bed, the open air, the banks and the lip. */
    public record Roles(String water, String bed, String air, String bank, String lip) {
        static final Roles DEFAULT = new Roles("water", "bed", "channel", "bank", "lip");
        static final Codec<Roles> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("water", "water").forGetter(Roles::water),
                Codec.STRING.optionalFieldOf("bed", "bed").forGetter(Roles::bed),
                Codec.STRING.optionalFieldOf("air", "channel").forGetter(Roles::air),
                Codec.STRING.optionalFieldOf("bank", "bank").forGetter(Roles::bank),
                Codec.STRING.optionalFieldOf("lip", "lip").forGetter(Roles::lip)
        ).apply(i, Roles::new));
    }

    /**
     * The channel plan on one line: per sample the centre, the position {@code t} along the line,
     * the width and depth, the bed level, the column height, and whether the bed steps down at
     * this sample ({@code caps}). {@code openStart} makes {@link #pieces()} add a start plane to
     * the first tread.
     */
    public record Plan(
            double[] x,
            double[] z,
            double[] t,
            double[] width,
            double[] depth,
            double[] level,
            double[] height,
            boolean[] caps,
            boolean openStart
    ) {
        public Plan(double[] x, double[] z, double[] t, double[] width, double[] depth,
                    double[] level, double[] height, boolean[] caps) {
            this(x, z, t, width, depth, level, height, caps, false);
        }

        /** The same plan, marked open at its start. */
        public Plan withOpenStart() {
            // The returned plan shares these arrays.
            return new Plan(x, z, t, width, depth, level, height, caps, true);
        }

        public int size() {
            return x.length;
        }

        public int steps() {
            int n = 0;
            // The planners never set caps[0], so this counts the steps after the first sample.
            for (boolean b : caps) {
                if (b) {
                    n++;
                }
            }
            return n;
        }

        /** The first {@code m} samples, optionally with {@code t} spread evenly again. */
        Plan cut(int m, boolean rebuild) {
            // rebuild needs at least two samples to spread t. For three samples, t becomes 0, 0.5
            // and 1.
            int n = Math.min(m, size());
            double[] tt = Arrays.copyOf(t, n);
            if (rebuild) {
                // t runs evenly over 0..1
                for (int k = 0; k < n; k++) {
                    tt[k] = k / (double) (n - 1);
                }
            }
            return new Plan(
                    Arrays.copyOf(x, n),
                    Arrays.copyOf(z, n),
                    tt,
                    Arrays.copyOf(width, n),
                    Arrays.copyOf(depth, n),
                    Arrays.copyOf(level, n),
                    Arrays.copyOf(height, n),
                    Arrays.copyOf(caps, n),
                    openStart
            );
        }

        /**
         * The plan as flat {@code BStream} piece data: one piece per segment, or two where the bed
         * steps down - one ending at the segment's midpoint and one starting there. Each piece carries
         * the planes of {@link #planes(int, int)} bounding its tread.
         */
        public double[] pieces() {
            List<Double> out = new ArrayList<>();
            int n = x.length;
            int[] start = new int[n];
            // start[k] is the most recent step at or before k, or 0; end[k] is the next step
            // strictly after k, or -1. With caps F,F,T,F,F,T,F this gives start 0,0,2,2,2,5,5 and
            // end 2,2,5,5,5,-1,-1, so the tread from 2 to 5 is bounded by the planes at those two
            // steps. caps[0] is ignored.
            int[] end = new int[n];
            int s = 0;
            for (int k = 0; k < n; k++) {
                // A step at sample 0 does not start a new tread.
                if (caps[k] && k > 0) {
                    s = k;
                }
                start[k] = s;
            }
            int e = -1;
            for (int k = n - 1; k >= 0; k--) {
                end[k] = e;
                if (caps[k] && k > 0) {
                    e = k;
                }
            }
            for (int k = 0; k + 1 < n; k++) {
                boolean step = caps[k + 1];
                // Both halves of a segment take the taller of its two column heights, so a piece
                // covers the higher end.
                double hh = Math.max(height[k], height[k + 1]);
                if (!step) {
                    piece(out, x[k], z[k], x[k + 1], z[k + 1],
                            width[k], width[k + 1], depth[k], depth[k + 1],
                            level[k], hh, t[k], t[k + 1], planes(start[k], end[k]));
                    continue;
                }
                // a step splits the segment at its midpoint: the upper piece keeps the old level,
                // the lower piece takes the new one
                double mx = 0.5 * (x[k] + x[k + 1]);
                double mz = 0.5 * (z[k] + z[k + 1]);
                double mw = 0.5 * (width[k] + width[k + 1]);
                double md = 0.5 * (depth[k] + depth[k + 1]);
                double mt = 0.5 * (t[k] + t[k + 1]);
                piece(out, x[k], z[k], mx, mz,
                        width[k], mw, depth[k], md, level[k], hh, t[k], mt,
                        planes(start[k], k + 1));
                piece(out, mx, mz, x[k + 1], z[k + 1],
                        mw, width[k + 1], md, depth[k + 1], level[k + 1], hh, mt, t[k + 1],
                        planes(k + 1, end[k + 1]));
            }
            double[] d = new double[out.size()];
            for (int i = 0; i < d.length; i++) {
                d[i] = out.get(i);
            }
            return d;
        }

        // the bounding planes of one piece: flag + (startX, startZ, startDirX, startDirZ)
        // + (endX, endZ, endDirX, endDirZ); the flag adds 1 for a start plane at a step,
        // 5 for the open start plane and 2 for an end plane
        private double[] planes(int from, int to) {
            double[] p = new double[9];
            if (from > 0) {
                p[0] += 1;
                fill(p, 1, from);
            } else if (openStart && x.length > 1) {
                // the open start: a plane through the first sample along the first segment
                double dx = x[1] - x[0];
                double dz = z[1] - z[0];
                double l = Math.sqrt(dx * dx + dz * dz);
                if (l > 1.0e-9) {
                    p[0] += 5;
                    p[1] = x[0];
                    p[2] = z[0];
                    p[3] = dx / l;
                    p[4] = dz / l;
                }
            }
            if (to > 0) {
                p[0] += 2;
                fill(p, 5, to);
            }
            return p;
        }

        /**
         * The plane passes through the midpoint of segment k-1..k along that segment's unit
         * direction. This is the same midpoint where pieces() splits a stepping segment, so
         * neighbouring treads meet on it.
         */
        private void fill(double[] p, int at, int k) {
            double dx = x[k] - x[k - 1];
            double dz = z[k] - z[k - 1];
            double l = Math.sqrt(dx * dx + dz * dz);
            p[at] = 0.5 * (x[k] + x[k - 1]);
            p[at + 1] = 0.5 * (z[k] + z[k - 1]);
            p[at + 2] = dx / l;
            p[at + 3] = dz / l;
        }

        // appends one piece: its twelve values followed by its plane data
        private static void piece(
                List<Double> out, double ax, double az, double bx, double bz,
                double wa, double wb, double da, double db, double level, double height,
                double ta, double tb, double[] planes
        ) {
            // Each piece takes 21 values: these twelve, then the nine plane values.
            for (double v : new double[]{ax, az, bx, bz, wa, wb, da, db, level, height, ta, tb}) {
                out.add(v);
            }
            for (double v : planes) {
                out.add(v);
            }
        }
    }

    static final class Planner {
        final TerrainSampler ground;
        final double w0, w1, d0, d1, maxCut;
        final boolean pinStart;
        final int drop, minRun;
        final boolean rising;
        /** Bed thickness and bank width handed to the stream. */
        final double bed, bank;
        // plans cached per graph instance
        private final Map<PathGraph, @Nullable Plan> plans = new IdentityHashMap<>();

        Planner(
                TerrainSampler ground, double w0, double w1, double d0, double d1,
                int drop, int minRun, double maxCut, boolean pinStart, double bed, double bank
        ) {
            this(ground, w0, w1, d0, d1, drop, minRun, maxCut, pinStart, bed, bank, false);
        }

        Planner(
                TerrainSampler ground, double w0, double w1, double d0, double d1,
                int drop, int minRun, double maxCut, boolean pinStart, double bed, double bank,
                boolean rising
        ) {
            this.rising = rising;
            // ground without a height counts as very high
            this.ground = (x, z) -> {
                double h = ground.height(x, z);
                return Double.isNaN(h) ? 1_000_000.0 : h;
            };
            this.w0 = w0;
            this.w1 = w1;
            this.d0 = d0;
            this.d1 = d1;
            this.drop = drop;
            this.minRun = minRun;
            this.maxCut = maxCut;
            this.pinStart = pinStart;
            this.bed = bed;
            this.bank = bank;
        }

        @Nullable
        Plan plan(PathGraph g) {
            // Null plans are cached too, so the check uses containsKey rather than a null get.
            if (plans.containsKey(g)) {
                return plans.get(g);
            }
            Plan p = compute(g.lines().getFirst());
            // Plans are keyed by graph identity, so an equal but distinct graph is planned again.
            plans.put(g, p);
            return p;
        }

        @Nullable
        private Plan compute(PathGraph.Line l) {
            double[] x = l.x();
            double[] z = l.z();
            double[] g = l.ground();
            // This is checked before the size, so a short line without ground still throws.
            if (g == null) {
                throw new IllegalArgumentException(
                        "path: channel: the path does not follow the ground "
                        + "(a channel needs a grounded generator)");
            }
            // Fewer than 3 samples never yields a plan.
            if (l.size() < 3) {
                return null;
            }
            int n = l.size() - 1;
            double[] width = new double[n + 1];
            double[] depths = new double[n + 1];
            double[] t = new double[n + 1];
            // lowest and highest ground of the centre and the two sides of each sample
            double[] low = new double[n + 1];
            double[] high = new double[n + 1];
            for (int k = 0; k <= n; k++) {
                t[k] = k / (double) n;
                width[k] = w0 + (w1 - w0) * t[k];
                depths[k] = d0 + (d1 - d0) * t[k];
                // The tangent is a central difference, one-sided at the two ends.
                int a = Math.max(0, k - 1);
                int b = Math.min(n, k + 1);
                double tx = x[b] - x[a];
                double tz = z[b] - z[a];
                double tl = Math.sqrt(tx * tx + tz * tz);
                tx /= tl;
                tz /= tl;
                // sample the sides one block beyond the width
                double reach = width[k] + 1.0;
                // Heights are floored to whole blocks. The sides lie along the left and right
                // normals of the tangent, at the half width plus one.
                double g0 = Math.floor(g[k]);
                double g1 = Math.floor(ground.height(x[k] - tz * reach, z[k] + tx * reach));
                double g2 = Math.floor(ground.height(x[k] + tz * reach, z[k] - tx * reach));
                low[k] = Math.min(g0, Math.min(g1, g2));
                high[k] = Math.max(g0, Math.max(g1, g2));
            }

            if (rising) {
                return rising(x, z, g, t, width, depths, low, high, n);
            }

            // each level aims `drop` below the lowest ground of the sample and its neighbours; the
            // bed only steps down, and only after `min_run` samples unless it would sit above that ground
            double[] level = new double[n + 1];
            boolean[] step = new boolean[n + 1];
            int last = 0;
            // end stays n when no sample cuts too deep.
            int end = n;
            for (int k = 0; k <= n; k++) {
                double m = low[k];
                if (k > 0) {
                    m = Math.min(m, low[k - 1]);
                }
                if (k < n) {
                    m = Math.min(m, low[k + 1]);
                }
                double desired = m - drop;
                if (k == 0) {
                    level[0] = pinStart ? Math.floor(g[0]) - drop : desired;
                } else {
                    double prev = level[k - 1];
                    // The bed never rises here, and a lower wanted level only shows up as a step.
                    if (prev <= desired) {
                        level[k] = prev;
                    } else if (k - last >= minRun || prev > m) {
                        level[k] = desired;
                        step[k] = true;
                        last = k;
                    } else {
                        // the run is too short for a step and the bed is still below the ground
                        level[k] = prev;
                    }
                }
                // truncate where the bank climbs away from the bed more than the cut allows
                if (high[k] - level[k] > maxCut) {
                    // At k 0 this sets end to -1. Any end below 2 gives null, so a plan always has
                    // at least 3 samples.
                    end = k - 1;
                    break;
                }
            }
            if (end < 2) {
                return null;
            }
            int size = end + 1;
            double[] height = new double[size];
            for (int k = 0; k < size; k++) {
                // one block above the highest ground, at least two
                height[k] = Math.max(2.0, high[k] - level[k] + 1.0);
                // a step needs room for the drop plus two
                if (k > 0 && step[k]) {
                    // A drop from 63 to 61 needs at least 4.
                    height[k] = Math.max(height[k], level[k - 1] - level[k] + 2.0);
                }
            }
            return new Plan(
                    Arrays.copyOf(x, size),
                    Arrays.copyOf(z, size),
                    Arrays.copyOf(t, size),
                    Arrays.copyOf(width, size),
                    Arrays.copyOf(depths, size),
                    Arrays.copyOf(level, size),
                    height,
                    Arrays.copyOf(step, size)
            );
        }

        /**
         * The plan for a flow towards the start: the bed starts at the start level and only steps
         * up, never above the lowest level wanted further on. The plan ends where a wanted level
         * falls more than {@link #RISING_SLACK} below the start level, and is shortened until no
         * bank rises more than {@link #maxCut} above the bed.
         */
        @Nullable
        private Plan rising(double[] x, double[] z, double[] g, double[] t,
                            double[] width, double[] depths,
                            double[] low, double[] high, int n) {
            // the level each sample wants: `drop` below the lowest ground of it and its neighbours
            double[] want = new double[n + 1];
            for (int k = 1; k <= n; k++) {
                double m = low[k];
                if (k > 1) {
                    m = Math.min(m, low[k - 1]);
                }
                if (k < n) {
                    m = Math.min(m, low[k + 1]);
                }
                want[k] = m - drop;
            }
            // Only the first two samples set the start level, and want[0] is never computed. For k
            // 1 the neighbour check skips low[0].
            double l0 = pinStart ? Math.floor(g[0]) - drop : Math.min(low[0], low[1]) - drop;
            int end = n;
            for (int k = 1; k <= n; k++) {
                // With a start level of 60, a wanted level of 58.5 lies below 59 and ends the plan
                // at the previous sample.
                if (want[k] < l0 - RISING_SLACK) {
                    end = k - 1;
                    break;
                }
            }
            double[] level = new double[n + 1];
            boolean[] step = new boolean[n + 1];
            // Each pass either returns or sets end to a smaller cut, since cut is at most end-1,
            // so the loop ends. level and step are reused between passes.
            while (end >= 2) {
                // the highest level each sample may take: no more than any wanted level after it
                double[] top = new double[end + 1];
                for (int k = end; k >= 1; k--) {
                    // This is the suffix minimum of want, so the bed never rises above any level
                    // wanted further on. Combined with stepping only up, the levels never
                    // decrease.
                    top[k] = k == end ? want[k] : Math.min(want[k], top[k + 1]);
                }
                // Steps from a previous, longer pass would otherwise remain.
                java.util.Arrays.fill(step, false);
                level[0] = l0;
                int last = 0;
                int cut = end;
                for (int k = 1; k <= end; k++) {
                    double prev = level[k - 1];
                    // step up once the run is long enough
                    if (top[k] > prev && k - last >= minRun) {
                        level[k] = top[k];
                        step[k] = true;
                        last = k;
                    } else {
                        level[k] = prev;
                    }
                }
                // The start sample is also checked, so a cut at k 0 gives -1 and ends the loop.
                for (int k = 0; k <= end; k++) {
                    if (high[k] - level[k] > maxCut) {
                        cut = k - 1;
                        break;
                    }
                }
                if (cut != end) {
                    // shorten to before the first sample cut too deep and plan again
                    end = cut;
                    continue;
                }
                int size = end + 1;
                double[] height = new double[size];
                for (int k = 0; k < size; k++) {
                    height[k] = Math.max(2.0, high[k] - level[k] + 1.0);
                }
                // the sample before a step needs room for the rise plus two
                for (int k = 1; k < size; k++) {
                    if (step[k]) {
                        // Unlike the falling plan, the room for a step is added to the sample
                        // before it, where the lower level still holds.
                        height[k - 1] = Math.max(height[k - 1], level[k] - level[k - 1] + 2.0);
                    }
                }
                return new Plan(
                        Arrays.copyOf(x, size),
                        Arrays.copyOf(z, size),
                        Arrays.copyOf(t, size),
                        Arrays.copyOf(width, size),
                        Arrays.copyOf(depths, size),
                        Arrays.copyOf(level, size),
                        height,
                        Arrays.copyOf(step, size)
                );
            }
            return null;
        }
    }

    /**
     * The planner is kept per channel in the path state.
     */
    private Planner planner(PathContext pc, String path) {
        return pc.state(this, () -> {
            ResolveContext c = pc.ctx();
            TerrainSampler ground = pc.node().terrain(path);
            if (ground == null) {
                throw new IllegalArgumentException(
                        "path: channel: the shape is resolved without terrain "
                        + "(it needs a wover:sdf structure)");
            }
            double sh = pc.horizontalScale();
            double sy = pc.verticalScale();
            double w0 = width.start().resolveConstant(c.sub("width").sub("start"));
            double w1 = width.end().resolveConstant(c.sub("width").sub("end"));
            double dd0 = depth.start().resolveConstant(c.sub("depth").sub("start"));
            double dd1 = depth.end().resolveConstant(c.sub("depth").sub("end"));
            // The negated form also rejects NaN. Width is a half width.
            if (!(w0 >= 0.5 && w1 >= 0.5 && dd0 >= 1 && dd1 >= 1)) {
                throw new IllegalArgumentException(
                        "path: channel: the half width must be at least 0.5 and the depth at least 1");
            }
            // Drop is rounded to whole blocks before the range check, so 8.4 passes as 8.
            int dr = (int) Math.round(drop.resolveConstant(c.sub("drop")));
            if (dr < 0 || dr > 8) {
                throw new IllegalArgumentException("path: channel: drop must be between 0 and 8");
            }
            double bedT = bed.resolveConstant(c.sub("bed"));
            double bankW = bank.resolveConstant(c.sub("bank"));
            double cut = maxCut.resolveConstant(c.sub("max_cut"));
            // !(cut >= 2) also rejects NaN.
            if (bedT < 0 || bankW < 0 || !(cut >= 2)) {
                throw new IllegalArgumentException(
                        "path: channel: bed and bank must not be negative, max_cut at least 2");
            }
            // Widths and bank scale horizontally, while depth and bed scale vertically. drop and
            // max_cut stay unscaled.
            return new Planner(ground, w0 * sh, w1 * sh, dd0 * sy, dd1 * sy,
                    dr, minRun, cut, pc.pinnedStart(), bedT * sy, bankW * sh, flow == Flow.TO_START);
        });
    }

    @Override
    public int limit(PathContext pc, PathGraph g) {
        if (!g.grounded() || g.terrain() == null) {
            throw new IllegalArgumentException(
                    "path: channel: a channel needs a generator that follows the ground");
        }
        Plan p = planner(pc, g.terrain()).plan(g);
        // A line with no usable plan gives a limit of 0.
        return p == null ? 0 : p.size();
    }

    @Override
    public void build(PathContext pc, PathGraph g, SdfPathUse.PathOut out) {
        PathGraph candidate = out.candidate();
        if (candidate == null || !candidate.grounded() || candidate.terrain() == null) {
            throw new IllegalArgumentException(
                    "path: channel: a channel needs a generator that follows the ground");
        }
        Plan full = planner(pc, candidate.terrain()).plan(candidate);
        // A candidate whose limit was 0 ends up here.
        if (full == null) {
            throw new IllegalStateException("path: channel: the candidate is not usable");
        }
        // The candidate's plan is trimmed to the length of g's first line. renormalize spreads t
        // over 0..1 again.
        Plan plan = full.cut(g.lines().getFirst().size(), out.renormalize);
        if (openStart) {
            plan = plan.withOpenStart();
        }
        ResolveContext c = pc.node();
        // Only the first channel's plan and stream are stored on the output; later channels leave
        // them unchanged.
        if (out.plan == null) {
            // the first channel's plan is kept on the output
            out.plan = plan;
        }
        // resolve the lip role as well, though the stream does not take it
        c.role(roles.lip());
        BStream stream = new BStream(
                c.role(roles.water()),
                c.role(roles.bed()),
                c.role(roles.air()),
                c.role(roles.bank()),
                planner(pc, candidate.terrain()).bed,
                planner(pc, candidate.terrain()).bank,
                banks.orElse(null),
                plan.pieces()
        );
        // The bed and bank widths come from the same planner that made the plan.
        out.add(new BGroup.Slot(stream, null, 0, -1));
        out.radius(0, plan.width());
        if (out.channel == null) {
            out.channel = stream;
            out.channelWater = c.role(roles.water());
        }
    }

    /**
     * A standalone stream plan: walks downhill candidates from the start and returns the first
     * plan with at least 8 samples, otherwise the longest with at least 3, with {@code t} spread
     * evenly over 0..1.
     *
     * @throws SdfNoRoom when no candidate gives a plan of at least 3 samples
     */
    public static PathChannel.Plan plan(
            double fromX,
            double fromZ,
            double heading,
            double length,
            double step,
            double w0,
            double w1,
            double d0,
            double d1,
            int drop,
            int minRun,
            double amplitude,
            double wavelength,
            double maxCut,
            TerrainSampler ground,
            long salt,
            boolean pinStart
    ) {
        List<PathGraph> candidates =
                new PathDownhill.Walk(fromX,
                        fromZ,
                        heading,
                        length,
                        step,
                        amplitude,
                        wavelength,
                        salt,
                        ground,
                        "terrain",
                        1.0
                ).candidates();
        // The standalone plan carries no bed thickness or bank width.
        var planner = new PathChannel.Planner(ground,
                w0,
                w1,
                d0,
                d1,
                drop,
                minRun,
                maxCut,
                pinStart,
                0,
                0
        );
        for (int i = 0; i < candidates.size(); i++) {
            PathChannel.Plan p = planner.plan(candidates.get(i));
            // The first candidate with at least 8 samples wins outright. Candidate order decides
            // among them.
            if (p != null && p.size() >= 8) {
                // The cut keeps every sample and only spreads t evenly again.
                return p.cut(p.size(), true);
            }
        }
        PathChannel.Plan best = null;
        // The planner's cache makes this second pass reuse the plans computed above. On equal
        // sizes the earlier candidate is kept.
        for (PathGraph g : candidates) {
            PathChannel.Plan p = planner.plan(g);
            if (p != null && p.size() >= 3 && (best == null || p.size() > best.size())) {
                best = p;
            }
        }
        if (best == null) {
            // Every candidate here was either too short or cut off before 3 samples.
            throw new SdfNoRoom("path: the ground at the start is too rugged for a stream");
        }
        return best.cut(best.size(), true);
    }

    /**
     * The standalone plan with the start not pinned to the ground.
     */
    public static PathChannel.Plan plan(double fromX, double fromZ, double heading,
                                               double length, double step,
                                               double w0, double w1, double d0, double d1,
                                               int drop, int minRun, double amplitude, double wavelength,
                                               double maxCut, TerrainSampler ground, long salt) {
        // This is the same as the full form with pinStart false.
        return plan(fromX,
                    fromZ,
                    heading,
                    length,
                    step,
                    w0,
                    w1,
                    d0,
                    d1,
                    drop,
                    minRun,
                    amplitude,
                    wavelength,
                    maxCut,
                    ground,
                    salt,
                    false
        );
    }
}
