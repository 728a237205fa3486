package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * A straight line between two points, optionally bent with deterministic
 * midpoint displacement. The parameters are the endpoints, minimum length,
 * maximum length and the jitter.
 *
 * <p>The jitter places a point on the middle of each segment, offset
 * sideways by hashed amounts derived from the salt; every level subdivides
 * the resulting segments again at decaying amplitude. Points are built in
 * the work space; without jitter the path stays an exact line.
 *
 * <p>When an end is on a terrain, {@code max_length} is required.</p>
 */
public record PathLine(
        SdfPoint from,
        SdfPoint to,
        Jitter jitter,
        /// The depth of the midpoint displacement. 0 is a single straight
        /// line.
        int depth,
        /// The distance the endpoints have to at least be apart.
        Optional<NumberValue> minLength,
        /// The distance the endpoints may at most be apart.
        Optional<NumberValue> maxLength
) implements SdfPathGenerator {
    /**
     * "from" defaults to the origin and "jitter" to a zero-amount jitter. The depth is limited to
     * 0..8, so a path has at most 2^8 + 1 = 257 points.
     */
    static final MapCodec<PathLine> MAP = RecordCodecBuilder.<PathLine>mapCodec(i -> i
            .group(
                    SdfPoint.CODEC.optionalFieldOf("from", SdfPoint.ORIGIN).forGetter(PathLine::from),
                    SdfPoint.CODEC.fieldOf("to").forGetter(PathLine::to),
                    Jitter.CODEC.optionalFieldOf("jitter", Jitter.NONE).forGetter(PathLine::jitter),
                    Codec.intRange(0, 8).optionalFieldOf("depth", 3).forGetter(PathLine::depth),
                    NumberValue.CODEC.optionalFieldOf("min_length")
                            .forGetter(PathLine::minLength),
                    NumberValue.CODEC.optionalFieldOf("max_length")
                            .forGetter(PathLine::maxLength)
            )
            .apply(i, PathLine::new))
            .validate(l -> {
                // a line with an end on a terrain needs an explicit max_length
                if ((l.from.onTerrain() || l.to.onTerrain()) && l.maxLength.isEmpty()) {
                    return DataResult.error(() -> "line: \"max_length\" is required "
                            + "when an end is on a terrain");
                }
                return DataResult.success(l);
            });

    @Override
    public String type() {
        return "line";
    }

    /**
     * The plane the side offsets of the bending stay in.
     */
    public enum Plane implements StringRepresentable {
        /**
         * The sides may point in any direction.
         */
        ANY("any"),

        /**
         * The bending stays horizontal.
         */
        XZ("xz"),

        /**
         * The bending stays in the x/y plane.
         */
        XY("xy"),

        /**
         * The bending stays in the y/z plane.
         */
        YZ("yz");

        public static final Codec<Plane> CODEC = StringRepresentable.fromEnum(Plane::values);
        private final String name;

        Plane(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * The side offset of the subdivision midpoints: the amount is the offset
     * scale at the first level, multiplied with the decay for every further
     * level.
     */
    public record Jitter(NumberValue amount, NumberValue decay, Plane plane) {
        /**
         * This mirrors the codec defaults, with the same decay of 0.5. With a zero amount every
         * midpoint stays on its segment, so the path is straight, and the salt has no effect.
         */
        static final Jitter NONE = new Jitter(NumberValue.ZERO, new NumberValue.Constant(0.5), Plane.ANY);

        static final Codec<Jitter> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        NumberValue.CODEC.fieldOf("amount").forGetter(Jitter::amount),
                        NumberValue.CODEC.optionalFieldOf("decay", new NumberValue.Constant(0.5))
                                .forGetter(Jitter::decay),
                        Plane.CODEC.optionalFieldOf("plane", Plane.ANY).forGetter(Jitter::plane)
                )
                .apply(i, Jitter::new));
    }

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        ResolveContext c = pc.ctx();
        // "to" is resolved with the resolved "from" as its reference point, so "from" has to come
        // first.
        var a = pc.point(from, "from", new double[]{0, 0, 0});
        var b = pc.point(to, "to", a);
        double length = dist(a, b);
        // The limits apply to the straight distance between the endpoints, not to the bent path,
        // which is at least as long.
        if (minLength.isPresent() && length < minLength.get().resolveConstant(c.sub("min_length"))) {
            throw new SdfNoRoom("path: line: the line is shorter than its min_length");
        }
        if (maxLength.isPresent() && length > maxLength.get().resolveConstant(c.sub("max_length"))) {
            throw new SdfNoRoom("path: line: the line is longer than its max_length");
        }
        ResolveContext jc = c.sub("jitter");
        double amount = jitter.amount().resolveConstant(jc.sub("amount"));
        double decay = jitter.decay().resolveConstant(jc.sub("decay"));
        // A decay within 0..1 means the offset scale never grows from one level to the next.
        if (amount < 0 || decay < 0 || decay > 1) {
            throw new IllegalArgumentException("path: line: jitter amount must not be negative "
                    + "and decay must be between 0 and 1");
        }
        // Only a positive amount makes the result depend on the salt.
        if (amount > 0) {
            c.markRandom();
        }

        double[][] pts = polyline(a, b, depth, amount, decay, jitter.plane(), c.salted("jitter"));
        return List.of(PathGraph.free(List.of(line(pts, "path: line: from and to are the same point"))));
    }

    /**
     * A polyline shape as a single part run with the work-space coordinates
     * and cumulative arc lengths.
     */
    static PathGraph.Line line(double[][] pts, String err) {
        // arc[0] stays 0 from array initialisation, so arc holds the distance from the first
        // point.
        double[] arc = new double[pts.length];
        for (int i = 1; i < pts.length; i++) {
            arc[i] = arc[i - 1] + dist(pts[i - 1], pts[i]);
        }
        // The negated comparison also rejects a NaN length, not only a zero one.
        if (!(arc[arc.length - 1] > 1e-6)) {
            throw new IllegalArgumentException(err);
        }
        double[] x = new double[pts.length];
        double[] y = new double[pts.length];
        double[] z = new double[pts.length];
        for (int i = 0; i < pts.length; i++) {
            x[i] = pts[i][0];
            y[i] = pts[i][1];
            z[i] = pts[i][2];
        }
        return new PathGraph.Line(-1, -1, false, 0, "", 0, x, y, z, arc, arc, null, null, null);
    }

    static double dist(double[] p, double[] q) {
        double dx = q[0] - p[0], dy = q[1] - p[1], dz = q[2] - p[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The deterministic midpoint displacement: each pair of neighbouring
     * points receives a midpoint offset by hashed side vectors, the decay
     * runs per depth level.
     */
    public static double[][] polyline(double[] a, double[] b, int depth, double amount,
                                      double decay, Plane plane, long salt) {
        // Equal endpoints leave d as the zero vector. across then still returns a valid e1.
        double[] d = new double[]{b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        if (len > 0) {
            d[0] /= len;
            d[1] /= len;
            d[2] /= len;
        }
        // the plane of the two unit sides
        double[] e1 = new double[3];
        double[] e2 = new double[3];
        across(d, plane, e1, e2);

        List<double[]> pts = new ArrayList<>();
        // The endpoints are cloned so the result holds its own arrays rather than the caller's.
        pts.add(a.clone());
        pts.add(b.clone());
        double scale = amount;
        for (int level = 1; level <= depth; level++) {
            // Each level turns n points into 2n - 1. For depth 3 that is 2, 3, 5 and then 9
            // points.
            List<double[]> next = new ArrayList<>(pts.size() * 2);
            for (int i = 0; i + 1 < pts.size(); i++) {
                double[] p = pts.get(i);
                double[] q = pts.get(i + 1);
                // The key is distinct for every (level, segment) pair, since i is at most 255. The
                // same salt therefore always reproduces the same path.
                long h = SdfHash.combine(salt, level * 1_000_003L + i);
                double h1 = scale * SdfHash.signed(SdfHash.combine(h, 1L));
                double h2 = scale * SdfHash.signed(SdfHash.combine(h, 2L));
                double[] m = new double[3];
                for (int k = 0; k < 3; k++) {
                    // For a fixed plane e2 is zero, so only h1 moves the midpoint, and it stays in
                    // that plane.
                    m[k] = (p[k] + q[k]) * 0.5 + e1[k] * h1 + e2[k] * h2;
                }
                next.add(p);
                next.add(m);
            }
            // Each endpoint is added once. Segment ends are added only as the start of the
            // following segment.
            next.add(pts.get(pts.size() - 1));
            pts = next;
            // For example, amount 4 and decay 0.5 give scales of 4, 2 and 1 at levels 1 to 3.
            scale *= decay;
        }
        return pts.toArray(new double[0][]);
    }

    /**
     * Two unit vectors spanning the plane the sides may lie in.
     */
    private static void across(double[] d, Plane plane, double[] e1, double[] e2) {
        // For a fixed plane, n × d is perpendicular to both the line and the plane normal. It
        // therefore lies in the plane and across the line.
        if (plane != Plane.ANY) {
            double[] n = plane == Plane.XZ ? new double[]{0, 1, 0}
                    : plane == Plane.XY ? new double[]{0, 0, 1} : new double[]{1, 0, 0};
            // the side direction is perpendicular to the plane normal and the line
            double wx = n[1] * d[2] - n[2] * d[1];
            double wy = n[2] * d[0] - n[0] * d[2];
            double wz = n[0] * d[1] - n[1] * d[0];
            double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // A line along the plane normal, such as a vertical line with XZ, has no such side. In
            // that case it falls back to the ANY case.
            if (wl > 1e-6) {
                e1[0] = wx / wl;
                e1[1] = wy / wl;
                e1[2] = wz / wl;
                Arrays.fill(e2, 0);
                return;
            }
        }
        // any side will do: cross the line with the axis least aligned with it
        double ax = Math.abs(d[0]), ay = Math.abs(d[1]), az = Math.abs(d[2]);
        // Crossing with the axis least aligned with d keeps the product far from zero for any
        // non-zero d.
        double[] h = ax <= ay && ax <= az ? new double[]{1, 0, 0}
                : ay <= az ? new double[]{0, 1, 0} : new double[]{0, 0, 1};
        double cx = d[1] * h[2] - d[2] * h[1];
        double cy = d[2] * h[0] - d[0] * h[2];
        double cz = d[0] * h[1] - d[1] * h[0];
        double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // This only happens when d is the zero vector.
        if (cl < 1.0e-9) {
            cx = 1;
            cy = 0;
            cz = 0;
        } else {
            cx /= cl;
            cy /= cl;
            cz /= cl;
        }
        e1[0] = cx;
        e1[1] = cy;
        e1[2] = cz;
        // d × e1 is a unit vector because both are unit length and perpendicular. It is zero when
        // d is zero.
        e2[0] = d[1] * cz - d[2] * cy;
        e2[1] = d[2] * cx - d[0] * cz;
        e2[2] = d[0] * cy - d[1] * cx;
    }
}
