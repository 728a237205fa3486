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

/// A grounded walk over the terrain. With a heading it walks that heading;
/// without one it offers sixteen candidate headings, ordered by how low the
/// ground they lead to lies. The walk may meander sideways and stops where
/// the ground runs out.
public record PathDownhill(
        SdfPoint from,
        Optional<NumberValue> heading,
        NumberValue length,
        NumberValue step,
        Meander meander,
        /// The name of the terrain sampler to walk on; "terrain" when absent.
        Optional<String> on
) implements SdfPathGenerator {
    /// Upper bound on the length, also after scaling by the transforms above.
    public static final double MAX_LENGTH = 100.0;

    /// Sideways sinusoidal offset of the walk.
    public record Meander(NumberValue amplitude, NumberValue wavelength) {
        /**
         * Amplitude zero means no sideways offset. The wavelength matches the codec default of 24.
         */
        static final Meander NONE = new Meander(NumberValue.ZERO, new NumberValue.Constant(24.0));

        static final Codec<Meander> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("amplitude", NumberValue.ZERO).forGetter(Meander::amplitude),
                NumberValue.CODEC.optionalFieldOf("wavelength", new NumberValue.Constant(24.0)).forGetter(Meander::wavelength)
        ).apply(i, Meander::new));
    }

    /// The height counted for a probe with no ground, so such directions
    /// sort last.
    static final double WALL = 1.0e6;

    /**
     * Only length is required. The start defaults to the origin, the step to 4, and the meander to
     * none.
     */
    static final MapCodec<PathDownhill> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            SdfPoint.CODEC.optionalFieldOf("from", SdfPoint.ORIGIN).forGetter(PathDownhill::from),
            NumberValue.CODEC.optionalFieldOf("heading").forGetter(PathDownhill::heading),
            NumberValue.CODEC.fieldOf("length").forGetter(PathDownhill::length),
            NumberValue.CODEC.optionalFieldOf("step", new NumberValue.Constant(4.0)).forGetter(PathDownhill::step),
            Meander.CODEC.optionalFieldOf("meander", Meander.NONE).forGetter(PathDownhill::meander),
            Codec.STRING.optionalFieldOf("on").forGetter(PathDownhill::on)
    ).apply(i, PathDownhill::new));

    @Override
    public String type() { return "downhill"; }

    @Override
    public boolean grounded() {return true;}

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        final ResolveContext c = pc.ctx();
        final String terrain = on.orElse("terrain");
        final TerrainSampler ground = pc.node().terrain(terrain);
        if (ground == null) throw new IllegalArgumentException(
                "path: downhill: the shape is resolved without terrain (it needs a wover:sdf structure)");
        // The frame's horizontal scale multiplies the walk's lengths.
        final double sh = pc.horizontalScale();

        // The reference handed to `On` points is the working-space origin.
        final double[] origin = pc.point(from, "from", pc.toWork(new double[]{0, 0, 0}));
        // NaN stands for no heading and travels into the Walk, which then offers sixteen
        // candidates.
        double hd = heading.isPresent() ? pc.mapHeading(heading.get().resolveConstant(c.sub("heading"))) : Double.NaN;
        hd = socketHeading(pc, from, hd, "downhill");
        final double len = length.resolveConstant(c.sub("length"));
        final double st = step.resolveConstant(c.sub("step"));
        // Negated comparisons so that NaN fails as well.
        if (!(len >= 8 && len <= MAX_LENGTH)) throw new IllegalArgumentException(
                "path: downhill: the length must be between 8 and 100");
        if (!(st >= 2 && st <= 8)) throw new IllegalArgumentException(
                "path: downhill: the step must be between 2 and 8");
        // Checked after scaling. For example, a length of 80 under a scale of 1.5 gives 120 and is
        // rejected.
        if (!(len * sh <= MAX_LENGTH)) throw new IllegalArgumentException(
                "path: downhill: the length scaled by the transforms above the path (" + (len * sh)
                        + ") must not be more than 100");

        final ResolveContext mc = c.sub("meander");
        final double amp = meander.amplitude().resolveConstant(mc.sub("amplitude"));
        final double wave = meander.wavelength().resolveConstant(mc.sub("wavelength"));
        if (!(!(amp < 0) && wave >= 4)) throw new IllegalArgumentException(
                "path: downhill: the meander amplitude must not be negative, the wavelength at least 4");

        // A free heading or a meander makes the result depend on random draws.
        if (Double.isNaN(hd) || amp > 0) c.markRandom();

        if (Double.isNaN(ground.height(origin[0], origin[2]))) throw new SdfNoRoom(
                "path: downhill: no ground at the start");
        // Length, amplitude and wavelength are multiplied by the frame's horizontal scale; the
        // step is passed as resolved.
        return new Walk(origin[0], origin[2], hd, len * sh, st, amp * sh, wave * sh,
                c.salted("meander"), ground, terrain, sh).candidates();
    }

    /// Planted on a socket with a given facing: the heading is fixed to leave
    /// against that facing and the start is pinned.
    static double socketHeading(final PathContext pc, final SdfPoint from, final double hd, final String type) {
        // Only a socket with a given facing fixes the heading. Any other start keeps `hd`,
        // possibly NaN.
        if (from instanceof SdfPoint.Socket sk && pc.node().socket(sk.socket()).facingGiven()) {
            final SdfSocket.Facing facing = pc.node().socket(sk.socket()).facing();
            if (!facing.horizontal()) throw new IllegalArgumentException(
                    "path: " + type + ": the socket '" + sk.socket() + "' it starts from faces north, east, south or west, not " + facing.getSerializedName());
            final double fixed = facing.opposite().headingDegrees();
            // diff lies in [0, 360), so a heading within 0.5 degrees either side passes. For
            // example, 359.8 against a fixed 0 gives 359.8 and is accepted. A NaN heading skips
            // the check.
            final double diff = ((hd - fixed) % 360 + 360) % 360;
            if (!Double.isNaN(hd) && diff > 0.5 && diff < 359.5) throw new IllegalArgumentException(
                    "path: " + type + ": the heading " + hd + " disagrees with the facing of the socket '"
                            + sk.socket() + "' it starts from (it leaves against the facing: " + fixed + ")");
            pc.pinStart();
            return fixed;
        }
        return hd;
    }

    /// The unit vector of candidate k, at k times 22.5 degrees; the cardinals
    /// are exact.
    static double[] candidateDirection(final int k) {
        // k of 0, 4, 8 or 12 gives 0, 90, 180 or 270 degrees, all exact.
        if (k % 4 == 0) return PathContext.direction(k * 22.5);
        // k*pi/8 is k times 22.5 degrees, in radians.
        final double a = k * Math.PI / 8;
        return new double[]{StrictMath.cos(a), StrictMath.sin(a)};
    }

    /// One walk. Everything here is deterministic; the meander phase is the
    /// only luck and the salt is already resolved.
    record Walk(
            double fromX, double fromZ,
            double heading, double length, double step,
            double amplitude, double wavelength, long salt,
            TerrainSampler ground, String terrain, double scale) {

        /// One candidate, or all sixteen ordered by the ground they lead to, lowest first.
        List<PathGraph> candidates() {
            if (!Double.isNaN(heading)) return List.of(route(PathContext.direction(heading)));
            // Probe each direction at three distances and sum the floored heights;
            // routes are built lazily on first access.
            final double radius = Math.min(length, 48.0);
            final double[] score = new double[16];
            final Integer[] order = new Integer[16];
            for (int k = 0; k < 16; k++) {
                final double[] d = PathDownhill.candidateDirection(k);
                for (double f : new double[]{0.35, 0.70, 1.00}) {
                    final double h = ground.height(fromX + d[0] * radius * f, fromZ + d[1] * radius * f);
                    // A probe without ground adds 1e6, which pushes that direction behind every
                    // direction with ground at all three probes.
                    score[k] += Math.floor(Double.isNaN(h) ? WALL : h);
                }
                order[k] = k;
            }
            // Equal scores keep index order, so the ordering is deterministic.
            Arrays.sort(order, Comparator.<Integer>comparingDouble(k -> score[k]).thenComparingInt(k -> k));
            final PathGraph[] made = new PathGraph[16];
            // Each route is built once, on its first `get`, and cached in `made`.
            return new AbstractList<>() {
                @Override
                public PathGraph get(int i) {
                    if (made[i] == null) {
                        made[i] = route(PathDownhill.candidateDirection(order[i]));
                    }
                    return made[i];
                }

                @Override
                public int size() { return 16; }
            };
        }

        PathGraph route(final double[] d) {
            final double c = d[0], s = d[1];
            // Stamps stop at a whole number of steps.
            final int n = (int) Math.floor(length / step);
            // Reachable: a length of 8 with a step of 8 gives n = 1.
            if (n < 2) throw new IllegalArgumentException(
                    "path: downhill: the length must be at least two steps");
            // One phase from the salt, shared by all sixteen candidates.
            final double phase = SdfHash.unit(salt) * 2 * Math.PI;

            double[] x = new double[n + 1];
            double[] z = new double[n + 1];
            double[] g = new double[n + 1];
            double[] arc = new double[n + 1];
            int size = n + 1;
            for (int k = 0; k <= n; k++) {
                final double along = k * step;
                // The meander's amplitude ramps up linearly over the first wavelength.
                final double off = amplitude * Math.min(1.0, along / wavelength)
                        * StrictMath.sin(2 * Math.PI * along / wavelength + phase);
                // Along the direction, the meander perpendicular to it.
                x[k] = fromX + c * along - s * off;
                z[k] = fromZ + s * along + c * off;
                g[k] = ground.height(x[k], z[k]);
                // Stamp 0 has no offset and its ground was checked before the walk, so at least
                // one node always remains.
                if (Double.isNaN(g[k])) {
                    // The walk ends where the ground runs out.
                    size = k;
                    break;
                }
                // The arc is the cumulative horizontal distance, including the meander.
                if (k > 0) arc[k] = arc[k - 1] + Math.hypot(x[k] - x[k - 1], z[k] - z[k - 1]);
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

    /// Wraps a walk into a single-line grounded PathGraph with every node on
    /// its terrain height; a scale other than 1 widens every node by it.
    static PathGraph grounded(final double[] x, final double[] z, final double[] g, final double[] arc,
                              final String terrain, final double scale) {
        double[] widen = null;
        if (scale != 1.0) {
            widen = new double[x.length];
            Arrays.fill(widen, scale);
        }
        // y gets a copy of g, while the same g array is also passed as the terrain heights.
        return new PathGraph(List.of(new PathGraph.Line(-1, -1, false, 0, "", 0.0,
                x, g.clone(), z, arc, arc, null, g, widen)),
                true, terrain, Map.of(), scale);
    }
}
