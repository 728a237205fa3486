package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * A fixed path: the given points joined by straight lines or catmull-rom
 * splines. Points are {@link SdfPoint}s; the join density is given by
 * {@code step}.
 *
 * <p>Without {@code on_ground} the path stays in the air. With
 * {@code on_ground: true} the polyline is laid onto the ground height of the
 * {@code on} terrain ({@code "terrain"} when left out) and ends where that
 * terrain has no ground.</p>
 */
public record PathPoints(
        List<SdfPoint> points,
        Curve curve,
        /// The distance between joined points; when left out 2 for
        /// {@code on_ground} paths, 1 for {@code catmull_rom} and 0 (points
        /// joined directly) otherwise.
        Optional<NumberValue> step,
        // the path follows the terrain of its shape instead of staying in the air
        boolean onGround,
        // the terrain it lies on with on_ground, "terrain" when left out
        Optional<String> on
) implements SdfPathGenerator {
    /**
     * The validation requires at least two points and allows "on" only together with "on_ground":
     * true.
     */
    static final MapCodec<PathPoints> MAP = RecordCodecBuilder.<PathPoints>mapCodec(i -> i
            .group(
                    SdfPoint.CODEC.listOf().fieldOf("points").forGetter(PathPoints::points),
                    Curve.CODEC.optionalFieldOf("curve", Curve.LINEAR).forGetter(PathPoints::curve),
                    NumberValue.CODEC.optionalFieldOf("step")
                            .forGetter(PathPoints::step),
                    Codec.BOOL.optionalFieldOf("on_ground", false).forGetter(PathPoints::onGround),
                    Codec.STRING.optionalFieldOf("on").forGetter(PathPoints::on)
            )
            .apply(i, PathPoints::new))
            .validate(s -> {
                if (s.points.size() < 2) {
                    return DataResult.error(() -> "points: at least two points");
                }
                if (s.on.isPresent() && !s.onGround) {
                    return DataResult.error(() -> "points: \"on\" is for \"on_ground\": true");
                }
                return DataResult.success(s);
            });

    public enum Curve implements StringRepresentable {
        LINEAR("linear"),
        CATMULL_ROM("catmull_rom");

        public static final Codec<Curve> CODEC = StringRepresentable.fromEnum(Curve::values);
        private final String name;

        Curve(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    @Override
    public String type() {
        return "points";
    }

    @Override
    public boolean grounded() {
        return onGround;
    }

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        ResolveContext c = pc.ctx();
        ResolveContext ps = c.sub("points");
        double[][] p = new double[points.size()][];
        // The first point is resolved against the work-space origin, and each later point against
        // the previous resolved point.
        double[] ref = pc.toWork(new double[]{0, 0, 0});
        for (int k = 0; k < p.length; k++) {
            p[k] = pc.point(points.get(k), ps.sub(k), ref);
            ref = p[k];
        }
        // 2 blocks along the ground where the profile is followed
        double st = step.map(s -> s.resolveConstant(c.sub("step")))
                .orElse(onGround ? 2.0 : curve == Curve.CATMULL_ROM ? 1.0 : 0.0);
        // Only an explicit step is checked. The default of 0 means the points are joined directly.
        // The negated comparison also rejects NaN.
        if (step.isPresent() && !(st >= 0.25)) {
            throw new IllegalArgumentException("path: points: the step must be at least 0.25");
        }

        // The heights are discarded here because they are replaced later by the sampled ground
        // height. This overwrites the resolved arrays in place.
        if (onGround) {
            // follow the profile: the join density is measured in a plan view
            for (double[] q : p) {
                q[1] = 0;
            }
        }

        // join the points into a polyline
        List<double[]> pts = new ArrayList<>();
        // Each segment adds only its points for u > 0, so shared points appear once.
        pts.add(p[0]);
        for (int k = 0; k + 1 < p.length; k++) {
            double len = PathLine.dist(p[k], p[k + 1]);
            // The 1e-9 keeps exact multiples from gaining an extra part. With step 2, a length of
            // 4 gives 2 parts and a length of 4.5 gives 3 parts of 1.5.
            int parts = st > 0 ? Math.max(1, (int) Math.ceil(len / st - 1e-9)) : 1;
            for (int j = 1; j <= parts; j++) {
                double u = j / (double) parts;
                if (curve == Curve.LINEAR) {
                    pts.add(new double[]{
                            p[k][0] + (p[k + 1][0] - p[k][0]) * u,
                            p[k][1] + (p[k + 1][1] - p[k][1]) * u,
                            p[k][2] + (p[k + 1][2] - p[k][2]) * u
                    });
                } else {
                    pts.add(catmullRom(p, k, u));
                }
            }
        }

        if (!onGround) {
            return List.of(PathGraph.free(List.of(PathLine.line(pts.toArray(new double[0][]),
                    "path: points: the line has no length"))));
        }
        String terrain = on.orElse("terrain");
        TerrainSampler ground = pc.node().terrain(terrain);
        if (ground == null) {
            throw new IllegalArgumentException("path: points: the shape is resolved "
                    + "without terrain (on_ground needs a wover:sdf structure)");
        }
        // sample the ground height and the horizontal arc length at every point
        int n = pts.size(), size = n;
        double[] x = new double[n], z = new double[n], g = new double[n], arc = new double[n];
        for (int k = 0; k < n; k++) {
            x[k] = pts.get(k)[0];
            z[k] = pts.get(k)[2];
            g[k] = ground.height(x[k], z[k]);
            // Points after the first gap are dropped, even where the ground continues.
            if (Double.isNaN(g[k])) {
                size = k; // the path ends at the ground edge
                break;
            }
            if (k > 0) {
                arc[k] = arc[k - 1] + Math.hypot(x[k] - x[k - 1], z[k] - z[k - 1]);
            }
        }
        if (size == 0) {
            throw new SdfNoRoom("path: points: no ground at the first point");
        }
        // The arc is measured horizontally, so the path needs at least two grounded points that
        // are apart in plan view.
        if (size < 2 || !(arc[size - 1] > 1e-6)) {
            throw new SdfNoRoom("path: points: the line on the ground has no length");
        }
        return List.of(PathDownhill.grounded(Arrays.copyOf(x, size), Arrays.copyOf(z, size),
                Arrays.copyOf(g, size), Arrays.copyOf(arc, size), terrain, pc.horizontalScale()));
    }

    /**
     * One catmull-rom segment between the points {@code k} and {@code k+1},
     * the ends are mirrored.
     */
    static double[] catmullRom(double[][] p, int k, double u) {
        int n = p.length;
        double[] p1 = p[k];
        double[] p2 = p[k + 1];
        // The phantom ends reflect the neighbour through the end point, for example p0 = 2·p1 −
        // p2.
        double[] p0 = k > 0 ? p[k - 1]
                : new double[]{2 * p1[0] - p2[0], 2 * p1[1] - p2[1], 2 * p1[2] - p2[2]};
        double[] p3 = k + 2 < n ? p[k + 2]
                : new double[]{2 * p2[0] - p1[0], 2 * p2[1] - p1[1], 2 * p2[2] - p1[2]};
        double u2 = u * u, u3 = u2 * u;
        double[] q = new double[3];
        for (int i = 0; i < 3; i++) {
            // At u = 0 this gives p1 and at u = 1 it gives p2. For the points (0,0,0) and (2,0,0),
            // u = 0.5 gives (1,0,0), so two points stay a straight line.
            q[i] = 0.5 * ((2 * p1[i])
                    + (p2[i] - p0[i]) * u
                    + (2 * p0[i] - 5 * p1[i] + 4 * p2[i] - p3[i]) * u2
                    + (3 * p1[i] - p0[i] - 3 * p2[i] + p3[i]) * u3);
        }
        return q;
    }
}
