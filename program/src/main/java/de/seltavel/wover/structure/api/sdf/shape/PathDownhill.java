package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Runs downhill: a grounded path that walks from its start in fixed steps along one direction, optionally with a
 * meander, and follows the height of the terrain ({@link #on}, {@code "terrain"} by default). The walk ends where
 * there is no ground. Without a heading the sixteen compass points are offered as candidates, the lowest ground
 * first.
 */
public record PathDownhill(
        SdfPoint from,
        Optional<NumberValue> heading,
        NumberValue length,
        NumberValue step,
        Meander meander,
        Optional<String> on
) implements SdfPathGenerator {
    public static final double MAX_LENGTH = 100.0;

    static final MapCodec<PathDownhill> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            SdfPoint.CODEC.optionalFieldOf("from", SdfPoint.ORIGIN).forGetter(PathDownhill::from),
            NumberValue.CODEC.optionalFieldOf("heading").forGetter(PathDownhill::heading),
            NumberValue.CODEC.fieldOf("length").forGetter(PathDownhill::length),
            NumberValue.CODEC.optionalFieldOf("step", new NumberValue.Constant(4.0)).forGetter(PathDownhill::step),
            Meander.CODEC.optionalFieldOf("meander", Meander.NONE).forGetter(PathDownhill::meander),
            Codec.STRING.optionalFieldOf("on").forGetter(PathDownhill::on)
    ).apply(i, PathDownhill::new));

    /** Score of a sample without ground: such a direction ranks behind every real height. */
    static final double WALL = 1E06;

    public record Meander(NumberValue amplitude, NumberValue wavelength) {
        static final Meander NONE = new Meander(NumberValue.ZERO, new NumberValue.Constant(24));

        static final Codec<Meander> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("amplitude", NumberValue.ZERO).forGetter(Meander::amplitude),
                NumberValue.CODEC.optionalFieldOf("wavelength", new NumberValue.Constant(24))
                                 .forGetter(Meander::wavelength)
        ).apply(i, Meander::new));
    }

    @Override
    public String type() {
        return "downhill";
    }

    @Override
    public boolean grounded() {
        return true;
    }

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        ResolveContext c = pc.ctx();
        String terrain = on.orElse("terrain");
        TerrainSampler ground = pc.node().terrain(terrain);
        if (ground == null) throw new IllegalArgumentException(
                "path: downhill: the shape is resolved without terrain (it needs a wover:sdf structure)");

        double sh = pc.horizontalScale();
        double[] origin = pc.point(from, "from", pc.toWork(new double[]{0, 0, 0}));
        double hd = heading.isPresent() ? pc.mapHeading(heading.get().resolveConstant(c.sub("heading"))) : Double.NaN;
        hd = socketHeading(pc, from, hd, "downhill");
        double len = length.resolveConstant(c.sub("length"));
        double st = step.resolveConstant(c.sub("step"));
        // Written as a negated range, so a NaN length is rejected as well.
        if (!(len >= 8 && len <= MAX_LENGTH)) throw new IllegalArgumentException(
                "path: downhill: the length must be between 8 and 100");
        if (!(st >= 2 && st <= 8)) throw new IllegalArgumentException(
                "path: downhill: the step must be between 2 and 8");
        // the length scaled by the transforms has to stay within the limit as well
        if (!(len * sh <= MAX_LENGTH)) throw new IllegalArgumentException(
                "path: downhill: the length scaled by the transforms above the path (" + len * sh
                        + ") must not be more than " + (int) MAX_LENGTH);

        ResolveContext mc = c.sub("meander");
        double amp = meander.amplitude().resolveConstant(mc.sub("amplitude"));
        double wave = meander.wavelength().resolveConstant(mc.sub("wavelength"));
        if (amp < 0 || !(wave >= 4)) throw new IllegalArgumentException(
                "path: downhill: the meander amplitude must not be negative, the wavelength at least 4");

        // without a heading the start direction is chosen among candidates, and a meander has a salted phase:
        // either makes the result random
        if (Double.isNaN(hd) || amp > 0) c.markRandom();
        // A missing start is reported as no room rather than as a bad argument.
        if (Double.isNaN(ground.height(origin[0], origin[2]))) throw new SdfNoRoom(
                "path: downhill: no ground at the start");
        return new Walk(origin[0], origin[2], hd, len * sh, st, amp * sh, wave * sh, c.salted("meander"),
                        ground, terrain, sh).candidates();
    }

    /**
     * A start socket with a given facing fixes the heading: the path leaves against the facing. A heading given as
     * well has to agree with it; a socket facing up or down is an error.
     */
    static double socketHeading(PathContext pc, SdfPoint from, double hd, String type) {
        if (from instanceof SdfPoint.Socket sk && pc.node().socket(sk.socket()).facingGiven()) {
            SdfSocket.Facing facing = pc.node().socket(sk.socket()).facing();
            if (!facing.horizontal()) throw new IllegalArgumentException(
                    "path: " + type + ": the socket '" + sk.socket()
                            + "' it starts from faces north, east, south or west, not " + facing.getSerializedName());
            double fixed = facing.opposite().headingDegrees();
            // The difference is brought into [0, 360), so headings that differ by a full turn
            // agree; within half a degree either side of the fixed heading counts as agreement.
            // Example: 359.8 against 0 gives 359.8 and is accepted. A NaN heading yields a NaN
            // difference, which is why it is tested for separately.
            double diff = ((hd - fixed) % 360 + 360) % 360;
            if (!Double.isNaN(hd) && diff > 0.5 && diff < 359.5) throw new IllegalArgumentException(
                    "path: " + type + ": the heading " + hd + " disagrees with the facing of the socket '"
                            + sk.socket() + "' it starts from (it leaves against the facing: " + fixed + ")");
            // The start is pinned only when the socket gives a facing.
            pc.pinStart();
            return fixed;
        }
        return hd;
    }

    /**
     * The candidate directions: sixteen compass points. Every fourth one is taken from
     * {@link PathContext#direction}, the others are computed from their angle.
     */
    static double[] candidateDirection(int k) {
        if (k % 4 == 0) return PathContext.direction(k * 22.5);
        double a = k * Math.PI / 8;
        return new double[]{StrictMath.cos(a), StrictMath.sin(a)};
    }

    /**
     * The walks as an on-demand list: a candidate's route is only built when the list entry is first read.
     */
    record Walk(double fromX, double fromZ, double heading, double length, double step, double amplitude,
                double wavelength, long salt, TerrainSampler ground, String terrain, double scale) {

        List<PathGraph> candidates() {
            // A known heading leaves a single candidate, with nothing to rank.
            if (!Double.isNaN(heading)) return List.of(route(PathContext.direction(heading)));
            // rank the sixteen directions by the terrain height sampled at three distances, lowest first
            double radius = Math.min(length, 48);
            double[] score = new double[16];
            Integer[] order = new Integer[16];
            for (int k = 0; k < 16; k++) {
                double[] d = candidateDirection(k);
                for (double f : new double[]{0.35, 0.7, 1.0}) {
                    double h = ground.height(fromX + d[0] * radius * f, fromZ + d[1] * radius * f);
                    // a sample without ground counts as a wall
                    score[k] += Math.floor(Double.isNaN(h) ? WALL : h);
                }
                order[k] = k;
            }
            // Heights are floored, so directions whose ground lies within the same whole unit tie;
            // the index breaks ties, which keeps the order deterministic.
            Arrays.sort(order, Comparator.<Integer>comparingDouble(k -> score[k])
                                         .thenComparingInt(k -> k));
            PathGraph[] made = new PathGraph[16];
            return new AbstractList<PathGraph>() {
                @Override
                public PathGraph get(int i) {
                    // A route is built on its first read and cached, so each direction is walked
                    // at most once.
                    if (made[i] == null) made[i] = route(candidateDirection(order[i]));
                    return made[i];
                }

                @Override
                public int size() {
                    return 16;
                }
            };
        }

        PathGraph route(double[] d) {
            double c = d[0], s = d[1];
            // Only whole steps are walked and the remainder is dropped. Example: length 30, step 4
            // gives n = 7, so eight points, the last one 28 along. The range checks alone still
            // allow n = 1 (length 10, step 6), or a scale below 1 can shrink the length, hence the
            // check below.
            int n = (int) Math.floor(length / step);
            if (n < 2) throw new IllegalArgumentException(
                    "path: downhill: the length must be at least two steps");
            double phase = SdfHash.unit(salt) * 2 * Math.PI;
            double[] x = new double[n + 1], z = new double[n + 1], g = new double[n + 1], arc = new double[n + 1];
            int size = n + 1;
            for (int k = 0; k <= n; k++) {
                double along = k * step;
                // The meander amplitude ramps in linearly over the first wavelength, so the offset
                // is zero at the start point. Example: amplitude 3, wavelength 24, 12 along: at
                // most 1.5 off the centre line.
                double off = amplitude * Math.min(1, along / wavelength)
                        * StrictMath.sin(2 * Math.PI * along / wavelength + phase);
                // The offset is applied along (-s, c), perpendicular to the walking direction (c,
                // s).
                x[k] = fromX + c * along - s * off;
                z[k] = fromZ + s * along + c * off;
                g[k] = ground.height(x[k], z[k]);
                // the walk ends where there is no ground
                if (Double.isNaN(g[k])) {
                    // The point without ground is dropped. The start always has ground (checked
                    // before the walk), so a route keeps at least one point.
                    size = k;
                    break;
                }
                // The arc length is summed from the actual points rather than k * step, because
                // the meander makes the route longer than the straight distance.
                if (k > 0) arc[k] = arc[k - 1] + Math.hypot(x[k] - x[k - 1], z[k] - z[k - 1]);
            }
            if (size < n + 1) {
                x = Arrays.copyOf(x, size);
                z = Arrays.copyOf(z, size);
                g = Arrays.copyOf(g, size);
                arc = Arrays.copyOf(arc, size);
            }
            return grounded(x, z, g, arc, terrain, scale);
        }
    }

    /** The graph of a grounded path: a single line that follows the ground heights. */
    static PathGraph grounded(double[] x, double[] z, double[] g, double[] arc, String terrain, double scale) {
        // widths grow with the transforms
        double[] widen = null;
        // At scale 1 no widths are passed, and the array stays null.
        if (scale != 1) {
            widen = new double[x.length];
            Arrays.fill(widen, scale);
        }
        return new PathGraph(List.of(new PathGraph.Line(
                -1, -1, false, 0, "", 0, x, g.clone(), z, arc, arc, null, g, widen
        )), true, terrain, Map.of(), scale);
    }
}
