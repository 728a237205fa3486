package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BRibbon;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * {@code fall}: a watercourse along a single grounded path line that steps
 * down with the ground and ends in a pool at its last sample. Beside the
 * water, banks are filled up to the water level and the slope above is
 * carved back.
 */
public record PathFall(
        Width width,
        NumberValue edge,
        NumberValue depth,
        Pool pool,
        int fill,
        Slope slope,
        Roles roles)
        implements SdfPathUse {

    public record Width(NumberValue min, NumberValue max) {
        static final Width DEFAULT = new Width(new NumberValue.Constant(5), new NumberValue.Constant(8));
        /**
         * When both fields are missing, the default applies. A missing max takes min, and a
         * missing min takes 5. For example, {"min": 6} gives 6 to 6.
         */
        static final Codec<Width> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("min").forGetter(w -> Optional.of(w.min)),
                NumberValue.CODEC.optionalFieldOf("max").forGetter(w -> Optional.of(w.max))
                                 ).apply(i, (lo, hi) -> lo.isEmpty() && hi.isEmpty() ? DEFAULT : new Width(
                        lo.orElse(new NumberValue.Constant(5)),
                        hi.orElse(lo.orElse(new NumberValue.Constant(5)))
                )));
    }

    /**
     * The pool at the end of the course — {@code radius} in blocks added to
     * the widest stream radius, and {@code depth} the number of water layers.
     */
    public record Pool(NumberValue radius, int depth) {
        static final Pool DEFAULT =
                new Pool(new NumberValue.Uniform(new NumberValue.Constant(1.5), new NumberValue.Constant(3), false), 2);
        static final Codec<Pool> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("radius", DEFAULT.radius).forGetter(Pool::radius),
                Codec.intRange(1, 8).optionalFieldOf("depth", DEFAULT.depth).forGetter(Pool::depth)
                                 ).apply(i, Pool::new));
    }

    /**
     * The carved ground beside the water. {@code reach} is the horizontal run
     * of the carved slope, {@code max_carve} caps how deep a column may be cut.
     */
    public record Slope(NumberValue reach, int maxCarve) {
        static final Slope DEFAULT = new Slope(new NumberValue.Constant(4.5), 3);
        static final Codec<Slope> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("reach", new NumberValue.Constant(4.5)).forGetter(Slope::reach),
                Codec.intRange(0, 16).optionalFieldOf("max_carve", DEFAULT.maxCarve).forGetter(Slope::maxCarve)
                                 ).apply(i, Slope::new));
    }

    public record Roles(String water, String bed, String bank, String air) {
        static final Roles DEFAULT = new Roles("water", "bed", "bank", "air");
        static final Codec<Roles> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("water", DEFAULT.water).forGetter(Roles::water),
                Codec.STRING.optionalFieldOf("bed", DEFAULT.bed).forGetter(Roles::bed),
                Codec.STRING.optionalFieldOf("bank", DEFAULT.bank).forGetter(Roles::bank),
                Codec.STRING.optionalFieldOf("air", DEFAULT.air).forGetter(Roles::air)
                                 ).apply(i, Roles::new));
    }

    static final double DEFAULT_MIN_WIDTH = 5;
    static final double DEFAULT_MAX_WIDTH = 8;
    static final double DEFAULT_EDGE = 0.25;
    static final int DEFAULT_FILL = 4;
    static final MapCodec<PathFall> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Width.CODEC.optionalFieldOf("width", Width.DEFAULT).forGetter(PathFall::width),
            NumberValue.CODEC.optionalFieldOf("edge", new NumberValue.Constant(DEFAULT_EDGE))
                             .forGetter(PathFall::edge),
            NumberValue.CODEC.optionalFieldOf("depth", NumberValue.ONE).forGetter(PathFall::depth),
            Pool.CODEC.optionalFieldOf("pool", Pool.DEFAULT).forGetter(PathFall::pool),
            Codec.intRange(1, 32).optionalFieldOf("fill", DEFAULT_FILL).forGetter(PathFall::fill),
            Slope.CODEC.optionalFieldOf("slope", Slope.DEFAULT).forGetter(PathFall::slope),
            Roles.CODEC.optionalFieldOf("roles", Roles.DEFAULT).forGetter(PathFall::roles)
                                                    ).apply(i, PathFall::new));

    /** Amplitude of the pool rim noise, in units of the horizontal scale. */
    static final double POOL_NOISE = 1.2;
    /** Smallest stream radius at any point of the course. */
    static final double MIN_RADIUS = 0.75;

    /**
     * Every resolved number of the shape, scaled to blocks.
     */
    record Settings(
            double minWidth,
            double maxWidth,
            double edge,
            int depth,
            double poolExtra,
            int poolDepth,
            int fill,
            double reach,
            int maxCarve,
            double sh
    ) {
    }

    record Seeds(long width, long edge, long pool, long slope, long patch) {
    }

    /**
     * What a column is.
     */
    enum Kind {NONE, STREAM, POOL, BANK, SLOPE}

    /**
     * One column of the course. {@code kind} decides the rest; {@code nearest}
     * is the sample index the column belongs to, and {@code liquid} holds the
     * (from, water) range of every wet side neighbour of a bank column.
     */
    record Column(
            Kind kind,
            int water,
            int floor,
            int spill,
            int carveAbove,
            boolean trimTop,
            int nearest,
            int @Nullable [] liquid
    ) {
        /**
         * A spill of MIN_VALUE and a carve line of MAX_VALUE mean this column never raises a max
         * and never carves.
         */
        static final Column NONE = new Column(Kind.NONE, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, false, 0, null);
    }

    /**
     * The water decision of one cell (see
     * {@link Layout#hit(int, int)}). {@code from} is the first sample of the
     * nearest segment; {@code gap} and {@code poolGap} are the distances
     * outside the stream and the pool.
     */
    private record Hit(Kind kind, int water, int from, int nearest, double gap, double poolGap) {
    }

    /**
     * The course of one shape: its samples, water levels, widths, the pool
     * and the bounding box of every column it may touch.
     */
    static final class Layout {
        final int[] xs;
        final int[] zs;
        /**
         * The water level at each sample, non-increasing along the course.
         */
        final int[] ws;
        final double[] radii;
        final double maxRadius;
        final double poolRadius;
        final Settings s;
        final Seeds seeds;
        final SteepGround top;

        final int x0;
        final int z0;
        final int x1;
        final int z1;

        Layout(int[] xs, int[] zs, SteepGround top, Settings s, Seeds seeds) {
            // Later code reads the last sample and divides by its index, so it needs at least two
            // samples.
            if (xs.length < 2) throw new IllegalArgumentException("path: fall: the path needs at least two samples");
            this.xs = xs;
            this.zs = zs;
            this.top = top;
            this.s = s;
            this.seeds = seeds;

            int n = xs.length;
            ws = new int[n];
            radii = new double[n];
            // the water level steps down from sample to sample and never
            // climbs back.
            int w = Integer.MAX_VALUE;
            double widest = 0;
            for (int i = 0; i < n; i++) {
                int t = top.top(xs[i], zs[i]);
                if (t == Integer.MIN_VALUE) throw new SdfNoRoom("path: fall: a sample of the path has no ground");
                // The water sits depth - 1 below the ground top, and the running minimum keeps ws
                // non-increasing. For example, tops 70, 72, 65 with depth 2 give 69, 69, 64.
                w = Math.min(w, t - (s.depth - 1));
                ws[i] = w;
                // The width varies with noise between min and max along the sample index.
                double width = s.minWidth + (s.maxWidth - s.minWidth)
                        * (RibbonNoise.noise1(seeds.width, i * 0.13) * 0.5 + 0.5);
                radii[i] = width / 2.0;
                widest = Math.max(widest, radii[i]);
            }
            maxRadius = widest;
            // the pool reaches past the widest stream, plus its rim noise and
            // the extra radius.
            poolRadius = widest * (1.0 + s.edge) + POOL_NOISE * s.sh + s.poolExtra;

            // the bounding box of every column the pool and the slope may touch.
            double reach = poolRadius + 1.5;
            // There are at least two samples, so every extreme here is replaced.
            int mx0 = Integer.MAX_VALUE, mz0 = Integer.MAX_VALUE, mx1 = Integer.MIN_VALUE, mz1 = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                mx0 = Math.min(mx0, xs[i]);
                mz0 = Math.min(mz0, zs[i]);
                mx1 = Math.max(mx1, xs[i]);
                mz1 = Math.max(mz1, zs[i]);
            }
            // The margin covers the pool reach and the slope reach, plus one block. For example,
            // 8.2 + 1.5 + 4.5 + 1 rounds up to 16.
            int r = (int) Math.ceil(reach + s.reach + 1.0);
            x0 = mx0 - r;
            z0 = mz0 - r;
            x1 = mx1 + r;
            z1 = mz1 + r;
        }

        /**
         * The water decision of one cell: nearest stream segment and the
         * pool, the pool winning where the stream misses the cell or is
         * already at pool level.
         *
         * <p>The hit memoizes: the lookups of neighbouring columns overlap,
         * so each cell is computed once.
         */
        private final Long2ObjectOpenHashMap<Hit> hits = new Long2ObjectOpenHashMap<>();

        private Hit hit(int x, int z) {
            // x fills the high 32 bits and z the masked low 32, so each (x, z) pair gets its own
            // key.
            long k = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            Hit h = hits.get(k);
            if (h == null) {
                h = hitAt(x, z);
                hits.put(k, h);
            }
            return h;
        }

        private Hit hitAt(int x, int z) {
            double gap = Double.MAX_VALUE;
            int nearest = 0, from = 0;
            double sh = s.sh, edgeNoise = RibbonNoise.noise2(seeds.edge, x * 0.55 / sh, z * 0.55 / sh) * s.edge;
            int last = xs.length - 1;
            for (int i = 0; i < Math.max(1, last); i++) {
                int j = Math.min(i + 1, last);
                double ax = xs[i], az = zs[i], bx = xs[j], bz = zs[j];
                double lx = bx - ax, lz = bz - az, len2 = lx * lx + lz * lz;
                // The projection is clamped to the segment. A zero-length segment takes t = 0
                // instead of dividing by zero.
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * lx + (z - az) * lz) / len2));
                double ex = x - (ax + lx * t), ez = z - (az + lz * t);
                double d = Math.sqrt(ex * ex + ez * ez);
                // The radius is interpolated along the segment, scaled by edge noise, and never
                // below MIN_RADIUS.
                double r = Math.max(MIN_RADIUS, (radii[i] + (radii[j] - radii[i]) * t) * (1.0 + edgeNoise));
                if (d - r < gap) {
                    gap = d - r;
                    // nearest is the closer end of the segment, and from is its start sample.
                    nearest = t < 0.5 ? i : j;
                    from = i;
                }
            }

            double px = x - xs[last], pz = z - zs[last];
            double poolGap = Math.sqrt(px * px + pz * pz)
                    - (poolRadius + RibbonNoise.noise2(seeds.pool, x * 0.25 / sh, z * 0.25 / sh) * POOL_NOISE * sh);
            int pool = ws[last];
            // A pool cell needs ground no more than maxCarve above the pool level.
            boolean inPool = poolGap <= 0
                    && top.top(x, z) != Integer.MIN_VALUE && top.top(x, z) - pool <= s.maxCarve;
            // The pool wins where the stream misses the cell, or where the nearest sample is
            // already at pool level.
            if (inPool && (gap > 0 || ws[nearest] == pool))
                return new Hit(Kind.POOL, pool, from, nearest, gap, poolGap);
            if (gap <= 0) {
                int t = top.top(x, z);
                if (t == Integer.MIN_VALUE) return new Hit(Kind.NONE, 0, from, nearest, gap, poolGap);
                // the stream level is capped by the local ground and snapped
                // to steps of two above the pool.
                int w = Math.min(ws[from], t - (s.depth - 1));
                // The level is capped by the local ground and snapped down to steps of two above
                // the pool. floorDiv rounds down, so the result never exceeds w. For example, with
                // pool 60: w 65 gives 64, and w 57 gives 56.
                return new Hit(Kind.STREAM, pool + 2 * Math.floorDiv(w - pool, 2), from, nearest, gap, poolGap);
            }
            if (inPool) return new Hit(Kind.POOL, pool, from, nearest, gap, poolGap);
            return new Hit(Kind.NONE, 0, from, nearest, gap, poolGap);
        }

        private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        /**
         * Decides what the column is from its own water decision and those of
         * its four side neighbours.
         */
        Column column(int x, int z) {
            if (x < x0 || z < z0 || x > x1 || z > z1) return Column.NONE;
            if (top.top(x, z) == Integer.MIN_VALUE) return Column.NONE;
            var hit = hit(x, z);
            int hold = Integer.MIN_VALUE, low = Integer.MAX_VALUE, lowLevel = Integer.MAX_VALUE, wet = 0;
            // Room for four sides, with a (from, water) pair each.
            int[] liquid = new int[8];
            for (int[] d : SIDES) {
                var n = hit(x + d[0], z + d[1]);
                if (n.kind == Kind.NONE) continue;
                // For a pool neighbour, from is the lowest of its poolDepth layers. For example,
                // water 60 with depth 2 gives 59.
                int from = n.kind == Kind.POOL ? n.water - s.poolDepth + 1 : n.water;
                hold = Math.max(hold, n.water);
                lowLevel = Math.min(lowLevel, n.water);
                low = Math.min(low, from);
                liquid[2 * wet] = from;
                liquid[2 * wet + 1] = n.water;
                wet++;
            }

            if (hit.kind == Kind.STREAM) {
                int w = hit.water;
                // The floor lies at most one below the water, at or below the next sample's level
                // and the lowest neighbouring water, and never more than 32 below the water.
                int floor = Math.max(w - 32, Math.min(Math.min(w - 1, ws[Math.min(hit.from + 1, xs.length - 1)]),
                        lowLevel));
                return new Column(Kind.STREAM, w, floor, hold, Integer.MAX_VALUE, false, hit.nearest, null);
            }
            if (hit.kind == Kind.POOL) {
                int p = hit.water;
                return new Column(Kind.POOL, p, p - s.poolDepth + 1 - s.fill, hold, Integer.MAX_VALUE, false,
                        hit.nearest, null);
            }
            double sh = s.sh;
            double patch = RibbonNoise.noise2(seeds.patch, x * 0.35 / sh, z * 0.35 / sh);
            double slopeNoise = RibbonNoise.noise2(seeds.slope, x * 0.18 / sh, z * 0.18 / sh);
            double outside = Math.min(hit.gap, hit.poolGap);
            // the carve line starts above the highest neighbouring water, else
            // above the nearest stream sample or the pool, and rises with the
            // distance from the water.
            int ref = hold != Integer.MIN_VALUE ? hold : hit.gap <= hit.poolGap ? ws[hit.nearest] : ws[xs.length - 1];
            // For example, ref 64, outside 2.5 and slope noise 0 give 64 + 1 + ceil(3.6 + 0.9) =
            // 70.
            int carve = ref + 1 + (int) Math.ceil(Math.max(0, outside - 0.5) * 1.8 + (slopeNoise + 1.0) * 0.9);
            // Any wet side neighbour makes this a bank.
            if (hold != Integer.MIN_VALUE)
                return new Column(Kind.BANK, hold, low - s.fill, Integer.MIN_VALUE, carve,
                        patch > -0.25, hit.nearest, Arrays.copyOf(liquid, 2 * wet));
            // The slope reaches reach - 1 blocks from the water, shifted by noise.
            if (outside <= s.reach - 1.0 + slopeNoise)
                return new Column(Kind.SLOPE, ref, ref, Integer.MIN_VALUE, carve,
                        outside < 2.2 && patch > 0.3, hit.nearest, null);
            return Column.NONE;
        }

        /**
         * The column trim as run-length rows for {@link BRibbon.Builder}: the
         * start height followed by (slot, length) pairs, where the slots 0 to
         * 3 are water, bed, bank and air and -1 leaves the block as it is.
         * Returns {@code null} for an untouched column.
         */
        int @Nullable [] rows(Column c, int surface) {
            return switch (c.kind()) {
                case NONE -> null;
                // From floor upward, bed fills floor to water - 1, one water block sits at water,
                // and air runs up to the surface or the highest neighbouring water. For example,
                // floor 60, water 63 and surface 66 give bed 60 to 62, water 63 and air 64 to 66.
                case STREAM -> new int[]{c.floor, 1, c.water - c.floor, 0, 1, 3, Math.max(surface, c.spill) - c.water};
                case POOL -> {
                    int p = c.water, pd = s.poolDepth;
                    // the bed starts no higher than just above the surface
                    // and no lower than the floor.
                    int lo = Math.max(Math.min(p - pd, surface + 1), c.floor);
                    // The bed sits below the poolDepth water layers, which end at p. For example,
                    // p 60, pd 2, floor 55 and surface 62 give a bed at 58, water at 59 and 60,
                    // and air at 61 and 62.
                    yield new int[]{lo, 1, p - pd - lo + 1, 0, pd, 3, Math.max(surface, c.spill) - p};
                }
                case BANK -> {
                    // banked around every neighbouring water range down to
                    // the fill line, air between the carve line and the
                    // surface.
                    int k = surface > c.carveAbove && surface - c.carveAbove <= s.maxCarve ? c.carveAbove : surface;
                    int[] liquid = c.liquid;
                    int lo = k, hi = surface;
                    for (int i = 0; i < liquid.length; i += 2) {
                        // Each wet range gets bank from its lowest layer up to its water level.
                        // Where that range starts above the surface, the bank instead starts fill
                        // blocks below it, but never lower than surface + 1. For example, with
                        // surface 60, range (66, 66) and fill 4, the bank runs from 62 to 66.
                        lo = Math.min(lo, Math.max(liquid[i] - s.fill, Math.min(surface + 1, liquid[i])));
                        hi = Math.max(hi, liquid[i + 1]);
                    }
                    int[] slot = new int[hi - lo + 1];
                    Arrays.fill(slot, -1);
                    // The cap goes on the top remaining block, whether that is the carve line or
                    // the surface.
                    if (c.trimTop) slot[k - lo] = 2;
                    // Bank is written after the air, so a wet range wins over the carved air.
                    for (int y = k + 1; y <= surface; y++) slot[y - lo] = 3;
                    for (int i = 0; i < liquid.length; i += 2)
                        for (int y = Math.max(liquid[i] - s.fill, Math.min(surface + 1, liquid[i])); y <= liquid[i + 1]; y++)
                            slot[y - lo] = 2;
                    var out = new IntArrayList();
                    out.add(lo);
                    boolean any = false;
                    // Equal consecutive slots are merged into runs. A column left entirely at -1
                    // yields null.
                    for (int y = 0; y < slot.length; ) {
                        int e = y;
                        while (e + 1 < slot.length && slot[e + 1] == slot[y]) e++;
                        out.add(slot[y]);
                        out.add(e - y + 1);
                        any |= slot[y] != -1;
                        y = e + 1;
                    }
                    yield any ? out.toIntArray() : null;
                }
                case SLOPE -> {
                    int k = surface > c.carveAbove && surface - c.carveAbove <= s.maxCarve ? c.carveAbove : surface;
                    // nothing to do for an uncarved column without a bank cap.
                    yield !c.trimTop && k == surface ? null : new int[]{k, c.trimTop ? 2 : -1, 1, 3, surface - k};
                }
            };
        }

        /**
         * Renders the course to a ribbon over the bounding box, one column
         * decision per column.
         */
        BRibbon ribbon(int[] roles) {
            var b = new BRibbon.Builder(x0, z0, x1 - x0 + 1, z1 - z0 + 1);
            int last = xs.length - 1;
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++) {
                    var c = column(x, z);
                    if (c.kind == Kind.NONE) continue;
                    int surface = top.top(x, z);
                    var r = rows(c, surface);
                    if (r != null) {
                        // The start height comes first, followed by (slot, length) pairs.
                        int bands = (r.length - 1) / 2;
                        var slots = new int[bands];
                        var lens = new int[bands];
                        for (int k = 0; k < bands; k++) {
                            slots[k] = r[1 + 2 * k];
                            lens[k] = r[2 + 2 * k];
                        }
                        // This is the position along the course from 0 to 1, with the pool always
                        // 1.
                        b.column(x, z, surface, r[0], slots, lens, c.kind == Kind.POOL ? 1.0 : (double) c.nearest / last);
                    }
                }
            return b.build(roles);
        }

        /**
         * Ground top lookup; {@link Integer#MIN_VALUE} where a column has no
         * ground.
         */
        interface SteepGround {
            int top(int x, int z);

        }

    }

    @Override
    public String type() {
        return "fall";
    }

    @Override
    public void build(PathContext pc, PathGraph g, SdfPathUse.PathOut out) {
        if (!g.grounded() || g.terrain() == null)
            throw new IllegalArgumentException("path: fall: a fall needs a generator that follows the ground");
        if (g.lines().size() != 1)
            throw new IllegalArgumentException("path: fall: a fall needs a path of one line");
        TerrainSampler ground = pc.node().terrain(g.terrain());
        if (ground == null)
            throw new IllegalArgumentException(
                    "path: fall: the shape is resolved without terrain (it needs a wover:sdf structure)");
        var l = g.lines().getFirst();
        // round to the block columns and drop consecutive repeats.
        int[] xs0 = new int[l.size()];
        int[] zs0 = new int[l.size()];
        int n = 0;
        for (int k = 0; k < l.size(); k++) {
            int x = PathSteepest.round(l.x()[k]);
            int z = PathSteepest.round(l.z()[k]);
            // The first sample is always kept, and a repeat of the previous column is dropped.
            if (n <= 0 || xs0[n - 1] != x || zs0[n - 1] != z) {
                xs0[n] = x;
                zs0[n] = z;
                n++;
            }
        }
        // The rounded samples must cover at least two distinct columns.
        if (n < 2) throw new SdfNoRoom("path: fall: the path is shorter than two columns");
        Layout layout = new Layout(Arrays.copyOf(xs0, n), Arrays.copyOf(zs0, n), top(ground), settings(pc),
                seeds(pc));

        ResolveContext c = pc.node();
        var roleNumbers = new int[]{c.role(roles.water()), c.role(roles.bed()), c.role(roles.bank()), c.role(
                roles.air())};
        out.add(new BGroup.Slot(layout.ribbon(roleNumbers), null, 0, -1));
    }

    /**
     * Resolves and checks the designer numbers, scaled to blocks.
     */
    Settings settings(PathContext pc) {
        ResolveContext c = pc.ctx();
        double sh = pc.horizontalScale(), sy = pc.verticalScale();
        ResolveContext wc = c.sub("width");
        double min = width.min.resolveConstant(wc.sub("min"));
        double max = width.max.resolveConstant(wc.sub("max"));
        // The negated test also rejects NaN.
        if (!(min >= 1.0 && max >= min))
            throw new IllegalArgumentException(
                    "path: fall: width.min must be at least 1 and width.max at least width.min");
        double e = edge.resolveConstant(c.sub("edge"));
        if (!(e >= 0.0 && e <= 0.5))
            throw new IllegalArgumentException("path: fall: edge must be between 0 and 0.5");
        double dp = depth.resolveConstant(c.sub("depth"));
        if (!(dp >= 1.0 && dp <= 8.0)) throw new IllegalArgumentException("path: fall: depth must be between 1 and 8");
        double extra = pool.radius.resolveConstant(c.sub("pool").sub("radius"));
        if (!(extra >= 0)) throw new IllegalArgumentException("path: fall: pool.radius must not be negative");
        double reach = slope.reach.resolveConstant(c.sub("slope").sub("reach"));
        if (!(reach >= 2.0 && reach <= 8.0))
            throw new IllegalArgumentException("path: fall: slope.reach must be between 2 and 8");
        // The depth is rounded half up after vertical scaling and is at least 1. For example, 1.5
        // at scale 1 gives 2.
        return new Settings(min * sh, max * sh, e, Math.max(1, (int) Math.floor(dp * sy + 0.5)), extra * sh, pool.depth, fill,
                reach * sh, slope.maxCarve, sh);
    }

    /**
     * The noise seeds, one per purpose.
     */
    Seeds seeds(PathContext pc) {
        ResolveContext c = pc.ctx();
        // The patch noise is salted with "bank".
        return new Seeds(c.salted("width"), c.salted("edge"), c.salted("pool"), c.salted("slope"), c.salted("bank"));
    }

    /**
     * The ground top one block below the sampled height, cached per column.
     */
    static Layout.SteepGround top(TerrainSampler ground) {
        var cache = new Long2IntOpenHashMap();
        // marks a column that has not been sampled yet
        cache.defaultReturnValue(-Integer.MAX_VALUE);
        return (x, z) -> {
            long k = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            int v = cache.get(k);
            if (v == -Integer.MAX_VALUE) {
                double h = ground.height(x, z);
                // The top is one block below the floored height. A NaN height means no ground.
                cache.put(k, v = Double.isNaN(h) ? Integer.MIN_VALUE : (int) Math.floor(h) - 1);
            }
            return v;
        };
    }
}
