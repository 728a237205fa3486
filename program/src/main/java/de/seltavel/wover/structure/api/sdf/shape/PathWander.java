package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The path generator {@code wander}.
 * <p>
 * A bounded random walk on the ground: from the path's {@code from} it steps forward,
 * and every step may turn by up to {@code turn} degrees, steered by a seeded preference.
 * A wander has no natural target, so {@code length} measures it (8 to 128 blocks) and
 * ends there. It suits winding things: creeks, trails through scrubland, desire
 * lines. With {@code contour}, the scoring prefers the height of the start over the
 * height of the current spot: a contour trail.
 * <p>
 * {@code max_slope} is a hard limit (vertical blocks per horizontal block), {@code radius}
 * keeps the walk in a disc around {@code from} (scaled by the horizontal scale of the
 * transforms above the path), {@code gradient} limits the height change from one grid
 * point to the next (blocks per block): {@code min}/{@code max} bound it, while
 * {@code width} samples two stations that many blocks to each side of every grid point
 * and measures the LOWEST of the three (a creek is only as high as its lowest bank).
 * @param gradient the optional gradient limit
 */
public record PathWander(SdfPoint from, Optional<NumberValue> heading,
                         NumberValue length, NumberValue step, NumberValue turn,
                         Optional<NumberValue> maxSlope, Optional<NumberValue> radius,
                         boolean contour,
                         Optional<Gradient> gradient, Optional<String> on) implements SdfPathGenerator {
    /**
     * The cap applies to the length and to the radius after horizontal scaling; with the smallest
     * step of 2 it bounds a walk at 64 steps, which is 65 grid points.
     */
    public static final double MAX_LENGTH = 128.0;
    /**
     * One step tries straight ahead and three turns to each side, up to {@code turn} degrees.
     */
    static final int CANDIDATES = 7;
    /**
     * Start headings tried when no heading is given: deadends at a cliff or radius wall
     * are common, so a walk gets eight tries to run its full length.
     */
    static final int STARTS = 8;
    /**
     * How strongly a grid step's height difference to the current spot counts
     * against following the seeded turn: wandering stays on its level unless a
     * candidate is clearly better elsewhere.
     */
    static final int HEIGHT_WEIGHT = 3;
    /**
     * A contour scores by the height difference to the START instead (a trail around
     * the hill), weighted more strongly than the slope weight.
     */
    static final int CONTOUR_WEIGHT = 7;

    /**
     * The gradient along a path is the height difference over its horizontal run.
     * @param min lowest allowed gradient (blocks per block; below zero: the ground may fall along the path)
     * @param max highest allowed gradient (blocks per block)
     * @param width distance of the two side samples from the centerline; the lowest sample is measured
     */
    public record Gradient(Optional<NumberValue> min, Optional<NumberValue> max, NumberValue width) {
        /**
         * A missing width means zero, which turns the side samples off; a gradient with neither
         * min nor max fails to decode.
         */
        static final Codec<Gradient> CODEC = RecordCodecBuilder.<Gradient>create(i ->
                i.group(
                        NumberValue.CODEC.optionalFieldOf("min").forGetter(Gradient::min),
                        NumberValue.CODEC.optionalFieldOf("max").forGetter(Gradient::max),
                        NumberValue.CODEC.optionalFieldOf("width", NumberValue.ZERO).forGetter(Gradient::width)
                ).apply(i, Gradient::new)
        ).validate(g -> g.min.isEmpty() && g.max.isEmpty()
                ? DataResult.error(() -> "wander: gradient needs min or max")
                : DataResult.success(g));
    }

    /**
     * The start defaults to the origin and the step to 4 blocks; length and turn are required.
     */
    static final MapCodec<PathWander> MAP = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    SdfPoint.CODEC.optionalFieldOf("from", SdfPoint.ORIGIN).forGetter(PathWander::from),
                    NumberValue.CODEC.optionalFieldOf("heading").forGetter(PathWander::heading),
                    NumberValue.CODEC.fieldOf("length").forGetter(PathWander::length),
                    NumberValue.CODEC.optionalFieldOf("step", new NumberValue.Constant(4.0)).forGetter(PathWander::step),
                    NumberValue.CODEC.fieldOf("turn").forGetter(PathWander::turn),
                    NumberValue.CODEC.optionalFieldOf("max_slope").forGetter(PathWander::maxSlope),
                    NumberValue.CODEC.optionalFieldOf("radius").forGetter(PathWander::radius),
                    Codec.BOOL.optionalFieldOf("contour", false).forGetter(PathWander::contour),
                    Gradient.CODEC.optionalFieldOf("gradient").forGetter(PathWander::gradient),
                    Codec.STRING.optionalFieldOf("on").forGetter(PathWander::on)
            ).apply(i, PathWander::new));

    @Override
    public String type() {
        return "wander";
    }

    @Override
    public boolean grounded() {
        return true;
    }

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        var c = pc.ctx();
        String terrain = on.orElse("terrain");
        TerrainSampler ground = pc.node().terrain(terrain);
        if (ground == null) {
            throw new IllegalArgumentException("path: wander: the shape is resolved without terrain (it needs a wover:sdf structure)");
        }
        double sh = pc.horizontalScale();
        double[] origin = pc.point(from, "from", pc.toWork(new double[]{0, 0, 0}));
        // NaN stands for no heading: only a heading that is still non-NaN after socketHeading
        // walks once, while NaN tries STARTS headings below.
        double hd = heading.isPresent() ? pc.mapHeading(heading.get().resolveConstant(c.sub("heading"))) : Double.NaN;
        hd = PathDownhill.socketHeading(pc, from, hd, "wander");
        double len = length.resolveConstant(c.sub("length"));
        double st = step.resolveConstant(c.sub("step"));
        double tn = turn.resolveConstant(c.sub("turn"));
        // The negated form also rejects NaN, which fails every comparison.
        if (!(len >= 8 && len <= MAX_LENGTH)) {
            throw new IllegalArgumentException("path: wander: the length must be between 8 and " + (int) MAX_LENGTH);
        }
        if (!(st >= 2 && st <= 8)) {
            throw new IllegalArgumentException("path: wander: the step must be between 2 and 8");
        }
        // The walk runs in world blocks: a length of 100 under a horizontal scale of 2 walks 200
        // and is rejected.
        if (!(len * sh <= MAX_LENGTH)) {
            throw new IllegalArgumentException("path: wander: the length scaled by the transforms above the path ("
                    + len * sh + ") must not be more than " + (int) MAX_LENGTH);
        }
        // The step count is floor(scaled length / step), the same n that route computes: length 8
        // with step 4 gives 2 steps and passes, while at scale 0.5 it gives 1 and fails.
        if (Math.floor(len * sh / st) < 2) {
            throw new IllegalArgumentException("path: wander: the length must be at least two steps");
        }
        if (!(tn >= 0 && tn <= 90)) {
            throw new IllegalArgumentException("path: wander: turn must be between 0 and 90 degrees");
        }
        // NaN means no slope limit; route skips the check then.
        double slope = Double.NaN;
        if (maxSlope.isPresent()) {
            slope = maxSlope.get().resolveConstant(c.sub("max_slope"));
            if (!(slope >= 0 && slope <= 16)) {
                throw new IllegalArgumentException("path: wander: max_slope must be between 0 and 16");
            }
        }
        double r = Double.NaN;
        if (radius.isPresent()) {
            r = radius.get().resolveConstant(c.sub("radius"));
            if (!(r >= 4 && r <= 128)) {
                throw new IllegalArgumentException("path: wander: the radius must be between 4 and 128");
            }
            if (!(r * sh <= MAX_LENGTH)) {
                throw new IllegalArgumentException("path: wander: the radius scaled by the transforms above the path ("
                        + r * sh + ") must not be more than " + (int) MAX_LENGTH);
            }
            // Scaled after the checks, so the 4 to 128 range applies to the unscaled radius.
            r *= sh; // the grid is world scaled, the limit applies to horizontal blocks
        }
        double gMin = Double.NaN;
        double gMax = Double.NaN;
        // A width of zero makes measured return the grid point's own height.
        double gWidth = 0;
        if (gradient.isPresent()) {
            var gc = c.sub("gradient");
            if (gradient.get().min().isPresent()) {
                gMin = gradient.get().min().get().resolveConstant(gc.sub("min"));
            }
            if (gradient.get().max().isPresent()) {
                gMax = gradient.get().max().get().resolveConstant(gc.sub("max"));
            }
            gWidth = gradient.get().width().resolveConstant(gc.sub("width"));
            if (gradient.get().min().isPresent() && !(gMin >= -16 && gMin <= 16)
                    || gradient.get().max().isPresent() && !(gMax >= -16 && gMax <= 16)) {
                throw new IllegalArgumentException("path: wander: gradient.min and gradient.max must be between -16 and 16");
            }
            // A comparison with NaN is false, so a gradient with only one bound passes.
            if (gMin > gMax) {
                throw new IllegalArgumentException("path: wander: gradient.min must not be above gradient.max");
            }
            if (!(gWidth >= 0 && gWidth <= 16)) {
                throw new IllegalArgumentException("path: wander: gradient.width must be between 0 and 16");
            }
            gWidth *= sh; // the grid is world scaled, the width is horizontal blocks
        }

        // The walk hashes the seed, so the enclosing repeats are marked as varying before any
        // route runs.
        c.markRandom();
        // Missing ground at the start throws SdfNoRoom, like a groundless terrain in the resolve
        // context, not IllegalArgumentException like the range checks.
        if (Double.isNaN(ground.height(origin[0], origin[2]))) {
            throw new SdfNoRoom("path: wander: no ground at the start");
        }
        // The length goes in scaled and the step does not, so route derives the same step count as
        // the check above.
        var w = new Walk(origin[0], origin[2], len * sh, st, tn, slope, r, contour,
                c.salted("wander"), ground, terrain, sh, gMin, gMax, gWidth);
        if (!Double.isNaN(hd)) {
            // a fixed heading is one walk
            PathGraph g = w.route(hd);
            // A single point means no candidate fitted at the first step.
            if (g.lines().getFirst().size() < 2) {
                throw new SdfNoRoom("path: wander: no step from the start");
            }
            return List.of(g);
        }
        // The eight tries spread evenly from a seeded base, 45 degrees apart: h0, h0+45, up to
        // h0+315.
        double h0 = pc.mapHeading(360 * SdfHash.unit(c.salted("heading")));
        PathGraph[] made = new PathGraph[STARTS];
        // Each try is walked on first get and cached, so reading the same index twice returns the
        // same graph.
        return new AbstractList<>() {
            @Override
            public PathGraph get(int i) {
                // lazy: only the tries actually tested get walked
                if (made[i] == null) made[i] = w.route(h0 + 360.0 * i / STARTS);
                return made[i];
            }

            @Override
            public int size() {
                return STARTS;
            }
        };
    }

    /**
     * Everything {@link #route} needs to walk: its arguments lifted out of
     * {@code candidates}. The optional gradient arrives with the allowed range
     * (NaN: unbounded) and the side sample width in final blocks.
     */
    record Walk(double fromX, double fromZ, double length, double step, double turn,
                double slope, double radius, boolean contour, long salt,
                TerrainSampler ground, String terrain, double scale,
                double gradMin, double gradMax, double gradWidth) {

        /**
         * Without a gradient: NaN bounds are unbounded, and a zero width takes no side samples.
         */
        Walk(double fromX, double fromZ, double length, double step, double turn,
             double slope, double radius, boolean contour, long salt,
             TerrainSampler ground, String terrain, double scale) {
            this(fromX, fromZ, length, step, turn, slope, radius, contour, salt,
                    ground, terrain, scale, Double.NaN, Double.NaN, 0);
        }

        /**
         * The measured ground height of a grid point: its own groundline or, when
         * the gradient samples across, the lowest of it and the two stations a
         * {@code gradWidth} away from the centerline (perpendicular to the direction
         * {@code d}).
         */
        private long measured(double cx, double cz, long f, double[] d) {
            // The negated form also returns f for a NaN width.
            if (!(gradWidth > 0)) {
                return f;
            }
            long m = f;
            for (int side = -1; side <= 1; side += 2) {
                // (-d[1], d[0]) is d turned by a right angle: with d = (1, 0) and width 2 the
                // samples lie at (cx, cz + 2) and (cx, cz - 2).
                double h = ground.height(cx - d[1] * gradWidth * side, cz + d[0] * gradWidth * side);
                // A side without ground is skipped, so the result is never above f.
                if (!Double.isNaN(h)) {
                    m = Math.min(m, (long) Math.floor(h));
                }
            }
            return m;
        }

        /**
         * Walks up to the whole length from {@code start}: every step tries the
         * candidate turns and takes the best scoring one that has ground, keeps the
         * slope limit, stays inside the radius and fits the gradient range. When no
         * candidate fits, the walk ends there.
         */
        PathGraph route(double start) {
            // Length 100 and step 4 give 25 steps and 26 grid points; the arrays are trimmed if
            // the walk ends early.
            int n = (int) Math.floor(length / step);
            double[] x = new double[n + 1];
            double[] z = new double[n + 1];
            double[] g = new double[n + 1];
            double[] arc = new double[n + 1];
            x[0] = fromX;
            z[0] = fromZ;
            g[0] = ground.height(fromX, fromZ);
            // The floored start height, which the contour scores against.
            long base = (long) Math.floor(g[0]);
            double r2 = radius * radius;
            // NaN without a slope limit; it is only used behind the isNaN check.
            double maxRise = slope * step;
            double h = PathContext.normalizeHeading(start);
            boolean graded = !Double.isNaN(gradMin) || !Double.isNaN(gradMax);
            // Measured across the start heading; this is the reference for the first step's
            // gradient.
            long measure = graded ? measured(fromX, fromZ, base, PathContext.direction(h)) : 0;
            int size = 1;
            // The preferred turn q is floor(7 * unit), from 0 to 6; the min keeps it at 6 should
            // the unit reach 1.
            for (int i = 0; i < n; i++) {
                // the seeded preferred turn of this step
                int q = Math.min(CANDIDATES - 1, (int) Math.floor(CANDIDATES * SdfHash.unit(
                        SdfHash.combine(salt, i))));
                long cur = (long) Math.floor(g[i]);
                int best = -1;
                long bestScore = 0;
                double bx = 0, bz = 0, bg = 0, bh = 0;
                long bm = 0;
                for (int j = 0; j < CANDIDATES; j++) {
                    // CANDIDATES / 2 is 3 in integer division: with turn 30 the candidates turn
                    // -30, -20, -10, 0, 10, 20, 30 degrees for j = 0 to 6, so q = 3 prefers
                    // straight.
                    double hj = PathContext.normalizeHeading(h + turn * (j - CANDIDATES / 2) / (CANDIDATES / 2));
                    double[] d = PathContext.direction(hj);
                    double cx = x[i] + d[0] * step;
                    double cz = z[i] + d[1] * step;
                    double gj = ground.height(cx, cz);
                    if (Double.isNaN(gj)) {
                        continue; // no ground there
                    }
                    long f = (long) Math.floor(gj);
                    // Heights are compared as floored blocks: slope 1 with step 4 allows at most 4
                    // blocks up or down per step.
                    if (!Double.isNaN(slope) && Math.abs(f - cur) > maxRise) {
                        continue; // too steep a wall
                    }
                    // The disc is centred on the start, not on the previous point.
                    if (!Double.isNaN(radius)) {
                        double dx = cx - fromX;
                        double dz = cz - fromZ;
                        if (dx * dx + dz * dz > r2) {
                            continue; // outside the permitted disc
                        }
                    }
                    // The gradient compares floored blocks per step: min -0.5 with step 4 lets the
                    // measured ground fall at most 2 blocks from the previous grid point.
                    long mj = 0;
                    if (graded) {
                        mj = measured(cx, cz, f, d);
                        // measured against the previous grid point
                        if (!Double.isNaN(gradMin) && mj - measure < gradMin * step
                                || !Double.isNaN(gradMax) && mj - measure > gradMax * step) {
                            continue; // the gradient does not fit
                        }
                    }
                    // Lower wins: one block above the current spot and two candidates off q scores
                    // 3 * 1 + 2 = 5, while level and on q scores 0.
                    long score = contour ? CONTOUR_WEIGHT * Math.abs(f - base) + Math.abs(j - q)
                            : HEIGHT_WEIGHT * Math.abs(f - cur) + Math.abs(j - q);
                    // Strict less keeps the lower j on a tie.
                    if (best < 0 || score < bestScore) {
                        best = j;
                        bestScore = score;
                        bx = cx;
                        bz = cz;
                        bg = gj;
                        bh = hj;
                        bm = mj;
                    }
                }
                // No fitting candidate ends the walk; size keeps the points taken so far.
                if (best < 0) {
                    break;
                }
                x[i + 1] = bx;
                z[i + 1] = bz;
                g[i + 1] = bg;
                arc[i + 1] = arc[i] + Math.hypot(bx - x[i], bz - z[i]);
                // The heading carries over, so turns add up and a walk may curve beyond turn
                // degrees in total.
                h = bh;
                // Each step's gradient is measured against the point just taken, not the start.
                measure = bm;
                size = i + 2;
            }
            if (size < n + 1) {
                x = Arrays.copyOf(x, size);
                z = Arrays.copyOf(z, size);
                g = Arrays.copyOf(g, size);
                arc = Arrays.copyOf(arc, size);
            }
            return PathDownhill.grounded(x, z, g, arc, terrain, scale);
        }
    }
}
