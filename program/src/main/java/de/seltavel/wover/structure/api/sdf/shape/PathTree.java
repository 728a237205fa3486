package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wunderlib.math.sdf.Profile;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.util.StringRepresentable;

/// A tree, written as levels.
///
/// The first level is the trunk, each level after it grows off the branches of
/// the level above. Optional `roots` grow the same way, downward by default,
/// in their own group. Crown and roots share one budget of branches and points.
public record PathTree(
        SdfPoint root,
        List<Level> levels,
        List<Level> roots,
        Optional<PathSolid.Flare> flare,
        Vec3 lightDirection,
        Optional<Integer> maxTotal
) implements SdfPathGenerator {
    public static final int MAX_LEVELS = 8;
    /** safety cap on the branches of one tree. */
    public static final int MAX_BRANCHES = 4096;
    /** safety cap on the polyline points of one tree. */
    public static final int MAX_NODES = 4096;

    /** length in blocks of one piece of a bent branch. */
    static final double BEND_PIECE = 2.0;
    /** points a smooth curve adds per segment. */
    static final int SMOOTH_STEPS = 4;
    /** the smallest radius a branch point gets. */
    static final double MIN_RADIUS = 0.05;

    /**
     * root defaults to the origin, roots to none and light_direction to up. max_total must be 1 to
     * MAX_BRANCHES.
     */
    static final MapCodec<PathTree> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            SdfPoint.CODEC.optionalFieldOf("root", SdfPoint.ORIGIN).forGetter(PathTree::root),
            Level.CODEC.listOf().fieldOf("levels").forGetter(PathTree::levels),
            Level.CODEC.listOf().optionalFieldOf("roots", List.of()).forGetter(PathTree::roots),
            PathSolid.Flare.CODEC.optionalFieldOf("flare").forGetter(PathTree::flare),
            Vec3.CODEC.optionalFieldOf("light_direction", Level.UP).forGetter(PathTree::lightDirection),
            Codec.intRange(1, MAX_BRANCHES).optionalFieldOf("max_total").forGetter(PathTree::maxTotal)
    ).apply(i, PathTree::new));

    // Hash purposes, combined into a branch key to draw each value.
    static final long COUNT = 1L;
    static final long AZ_BASE = 2L;
    static final long START = 3L;
    static final long AZIMUTH = 4L;
    static final long AZ_JITTER = 5L;
    static final long ANGLE = 6L;
    static final long LENGTH = 7L;
    static final long R_START = 8L;
    static final long R_END = 9L;
    static final long GRAVITY = 10L;
    static final long SPLITS = 11L;
    static final long SPLIT_POS = 12L;
    static final long JAG = 13L;
    static final long LEAN = 14L;
    static final long LEAN_AZ = 15L;
    static final long LIGHT = 16L;
    static final String CROWN = "crown";
    static final String ROOTS = "roots";

    @Override
    public String type() {
        return "tree";
    }

    @Override
    public SdfAttach.T defaultT() {
        return SdfAttach.T.ROOT;
    }

    @Override
    public String defaultGroup() {
        return CROWN;
    }

    @Override
    public Set<String> groups() {
        return Set.of(CROWN, ROOTS);
    }

    // Branches fork off their parents.
    @Override
    public boolean forks() {
        return true;
    }

    @Override
    public List<PathGraph> candidates(PathContext pc) {
        ResolveContext c = pc.ctx();
        // The crown needs 1 to MAX_LEVELS levels and the roots 0 to MAX_LEVELS. This is checked
        // before anything is resolved.
        if (levels.isEmpty() || levels.size() > MAX_LEVELS || roots.size() > MAX_LEVELS) {
            throw new IllegalArgumentException("path: tree: it needs 1 to %d levels and at most %d levels of roots".formatted(
                    MAX_LEVELS, MAX_LEVELS));
        }
        // The salt depends on the type name. Every branch key below is built from it as (salt,
        // level, parent, child).
        long salt = c.salted(type());
        double[] rootPos = pc.point(root, "root", new double[]{0, 0, 0});
        PathSolid.Flare.Resolved fl = flare.map(f -> f.resolve(c.sub("flare"), "path: tree: ")).orElse(null);
        // Without a flare, radius 0 switches the flare off in `branch`. Length 1 keeps the
        // division there from being by zero.
        double flareRadius = fl == null ? 0 : fl.radius(), flareLength = fl == null ? 1 : fl.length();
        Profile flareProfile = fl == null ? Profile.LINEAR : fl.profile();
        double[] light = lightDirection.resolve(c, "light_direction");
        double ll = Math.sqrt(light[0] * light[0] + light[1] * light[1] + light[2] * light[2]);
        // The negated test also rejects NaN. Normalising lets `light` times the drawn amount give
        // the bend in blocks per run.
        if (!(ll > 1e-9)) {
            throw new IllegalArgumentException("path: tree: the light direction must not be zero");
        }
        for (int k = 0; k < 3; k++) {
            light[k] /= ll;
        }

        // Without max_total, only the MAX_BRANCHES and MAX_NODES safety caps limit the tree.
        Budget budget = new Budget(maxTotal.orElse(MAX_BRANCHES));
        // Crown and roots grow under their own keys and share one budget.
        Growth crown = grow(c.sub("levels"), levels, salt, Level.UP, rootPos, light,
                flareRadius, flareLength, flareProfile, budget);
        // The roots use the salt combined with a hash of "roots", so they draw values apart from
        // the crown. They grow after the crown from the same budget. If the crown fills it, the
        // roots get no level and report 0.
        Growth under = roots.isEmpty() ? null : grow(c.sub("roots"), roots, SdfHash.combine(salt, SdfHash.hash(ROOTS)),
                Level.DOWN, rootPos, light, flareRadius, flareLength, flareProfile, budget);
        // `safety` is set only when a hard cap stops growth. Reaching max_total alone stays quiet.
        if (budget.safety) {
            LibWoverStructure.C.log.warn("tree: the safety limit of %d branches or %d nodes was reached, the rest of the tree is left out; set max_branches or max_total".formatted(
                MAX_BRANCHES, MAX_NODES));
        }

        List<PathGraph.Line> lines = new ArrayList<>();
        lines(crown, CROWN, lines);
        if (under != null) {
            lines(under, ROOTS, lines);
        }
        return List.of(new PathGraph(List.copyOf(lines), false, null,
                Map.of(CROWN, crown.levels.size(), ROOTS, under == null ? 0 : under.levels.size()), 1d));
    }

    /** a range values are drawn from. `min == max` is a constant, `integer`
     *  draws whole numbers in the span. */
    public record Range(NumberValue min, NumberValue max, boolean integer) {
        private static final Codec<Range> OBJECT = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.fieldOf("min").forGetter(Range::min),
                NumberValue.CODEC.fieldOf("max").forGetter(Range::max),
                Codec.BOOL.optionalFieldOf("integer", false).forGetter(Range::integer)
        ).apply(i, Range::new));

        public static final Codec<Range> CODEC = Codec.either(OBJECT, NumberValue.CODEC)
                .xmap(
                        e -> e.map(r -> r, n -> new Range(n, n, false)),
                        r -> r.min.equals(r.max) && !r.integer ? Either.right(r.min) : Either.left(r)
                );

        /** a constant. */
        public static Range of(double v) {
            NumberValue n = new NumberValue.Constant(v);
            return new Range(n, n, false);
        }

        public static Range of(double lo, double hi) {
            return new Range(new NumberValue.Constant(lo), new NumberValue.Constant(hi), false);
        }

        Drawn resolve(ResolveContext ctx, String what) {
            double lo, hi;
            // This is a reference comparison. Only a range built from one number (the codec's
            // plain form or `of(v)`) shares one instance. An object form with equal bounds still
            // resolves under `min` and `max`.
            if (min == max && !integer) {
                // A plain number is resolved under the range's own key.
                lo = hi = min.resolveConstant(ctx);
            } else {
                lo = min.resolveConstant(ctx.sub("min"));
                hi = max.resolveConstant(ctx.sub("max"));
            }
            if (hi < lo) {
                throw new IllegalArgumentException("path: tree: %s max %s is below min %s".formatted(what, hi, lo));
            }
            if (integer && Math.floor(hi) < Math.ceil(lo)) {
                throw new IllegalArgumentException("path: tree: %s has no whole number between %s and %s".formatted(what, lo, hi));
            }
            return new Drawn(lo, hi, integer);
        }
    }

    /** a resolved range. */
    record Drawn(double lo, double hi, boolean integer) {
        /**
         * In integer mode, u in [0, 1) maps evenly onto the whole numbers from ceil(lo) to
         * floor(hi), and `min` keeps u = 1 in range. Example: lo 1.5, hi 4, u 0.5 gives 2 +
         * floor(0.5 * 3) = 3.
         */
        double at(double u) {
            if (integer) {
                double a = Math.ceil(lo), b = Math.floor(hi);
                return Math.min(b, a + Math.floor(u * (b - a + 1)));
            }
            return lo + u * (hi - lo);
        }

        // Counts round to the nearest whole number, so 0.49 is none.
        int count(double u) {
            // Bounds round half up and the result is clamped at 0. Example: lo 0.49, hi 2.6, u 0.9
            // gives a = 0, b = 3 and floor(0.9 * 4) = 3.
            double a = Math.floor(lo + 0.5), b = Math.floor(hi + 0.5);
            return (int) Math.max(0, Math.min(b, a + Math.floor(u * (b - a + 1))));
        }
    }

    /** a radius: `{"share": ...}` is a share of the parent's radius, a plain
     *  range is blocks. `share` says which. */
    public record Size(Range value, boolean share) {
        private static final Codec<Size> SHARE = RecordCodecBuilder.create(i -> i.group(
                Range.CODEC.fieldOf("share").forGetter(Size::value)
        ).apply(i, v -> new Size(v, true)));
        public static final Codec<Size> CODEC = Codec.either(SHARE, Range.CODEC)
                .xmap(
                        e -> e.map(s -> s, r -> new Size(r, false)),
                        s -> s.share ? Either.left(s) : Either.right(s.value)
                );

        /** the whole share, the default for the radius end. */
        static final Size WHOLE = new Size(Range.of(1), true);
    }

    /** a factor going from `from` to `to` along the parent. */
    public record Scale(NumberValue from, NumberValue to, Profile profile) {
        static final Codec<Scale> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("from", NumberValue.ONE).forGetter(Scale::from),
                NumberValue.CODEC.optionalFieldOf("to", NumberValue.ONE).forGetter(Scale::to),
                Profile.CODEC.optionalFieldOf("profile", Profile.LINEAR).forGetter(Scale::profile)
        ).apply(i, Scale::new));
    }

    /** how many children each parent carries. */
    public record PerParent(Range count, NumberValue spacing) {
        static final PerParent DEFAULT = new PerParent(Range.of(2), NumberValue.ZERO);

        static final Codec<PerParent> CODEC = RecordCodecBuilder.create(i -> i.group(
                Range.CODEC.optionalFieldOf("count", DEFAULT.count).forGetter(PerParent::count),
                NumberValue.CODEC.optionalFieldOf("spacing", NumberValue.ZERO).forGetter(PerParent::spacing)
        ).apply(i, PerParent::new));
    }

    /** how a start is measured: a fraction of the parent, or blocks along it. */
    public enum Unit implements StringRepresentable {
        FRACTION("fraction"), BLOCKS("blocks");
        public static final Codec<Unit> CODEC = StringRepresentable.fromEnum(Unit::values);
        private final String name;

        Unit(String n) {
            name = n;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** where children may start on a parent, measured from its base; default
     *  the whole parent. */
    public record Start(NumberValue min, NumberValue max, Unit unit) {
        static final Start DEFAULT = new Start(NumberValue.ZERO, NumberValue.ONE, Unit.FRACTION);

        static final Codec<Start> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("min", NumberValue.ZERO).forGetter(Start::min),
                NumberValue.CODEC.optionalFieldOf("max", NumberValue.ONE).forGetter(Start::max),
                Unit.CODEC.optionalFieldOf("unit", Unit.FRACTION).forGetter(Start::unit)
        ).apply(i, Start::new));
    }

    /** how a parent's children spread around it. */
    public enum Mode implements StringRepresentable {
        /** pick a turn by chance. */
        RANDOM("random"),
        /** turn a steady step further for each child. */
        SPIRAL("spiral"),
        /** pair them on opposite sides, each pair turned 90 degrees from the last. */
        OPPOSITE("opposite");
        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);
        private final String name;

        Mode(String n) {
            name = n;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** how children are turned around a parent. */
    public record Azimuth(Mode mode, NumberValue step, NumberValue jitter) {
        /** the golden angle as the spiral step. */
        static final Azimuth DEFAULT = new Azimuth(Mode.RANDOM, new NumberValue.Constant(137.5), NumberValue.ZERO);

        static final Codec<Azimuth> CODEC = RecordCodecBuilder.create(i -> i.group(
                Mode.CODEC.optionalFieldOf("mode", Mode.RANDOM).forGetter(Azimuth::mode),
                NumberValue.CODEC.optionalFieldOf("step", DEFAULT.step).forGetter(Azimuth::step),
                NumberValue.CODEC.optionalFieldOf("jitter", NumberValue.ZERO).forGetter(Azimuth::jitter)
        ).apply(i, Azimuth::new));
    }

    /** the radius curve of one branch. `start` is blocks or a share of the
     *  parent's radius where the branch starts, `end` is blocks or a share of
     *  the start, and `per_length` adds that much per block of its own length.
     *  The start never exceeds the parent's radius, the end never the start. */
    public record Radius(
            Size start,
            Size end,
            Profile profile,
            Optional<Scale> byStart,
            NumberValue perLength
    ) {
        static final Codec<Radius> CODEC = RecordCodecBuilder.create(i -> i.group(
                Size.CODEC.fieldOf("start").forGetter(Radius::start),
                Size.CODEC.optionalFieldOf("end", Size.WHOLE).forGetter(Radius::end),
                Profile.CODEC.optionalFieldOf("profile", Profile.LINEAR).forGetter(Radius::profile),
                Scale.CODEC.optionalFieldOf("by_start").forGetter(Radius::byStart),
                NumberValue.CODEC.optionalFieldOf("per_length", NumberValue.ZERO).forGetter(Radius::perLength)
        ).apply(i, Radius::new));
    }

    /** extra points along a branch, each moved sideways by up to `jitter`
     *  blocks. */
    public record Splits(Range count, NumberValue jitter) {
        /**
         * The 0.5 jitter applies when a count is given without a jitter.
         */
        static final Splits NONE = new Splits(Range.of(0), new NumberValue.Constant(0.5));

        static final Codec<Splits> CODEC = RecordCodecBuilder.create(i -> i.group(
                Range.CODEC.optionalFieldOf("count", NONE.count).forGetter(Splits::count),
                NumberValue.CODEC.optionalFieldOf("jitter", NONE.jitter).forGetter(Splits::jitter)
        ).apply(i, Splits::new));
    }

    /** how a branch runs through its points: straight segments or a smooth
     *  curve. */
    public enum Curve implements StringRepresentable {
        STRAIGHT("straight"),
        SMOOTH("smooth");

        public static final Codec<Curve> CODEC = StringRepresentable.fromEnum(Curve::values);
        private final String name;

        Curve(String n) {
            name = n;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** one level: a band of branches and everything drawn for them. The first
     *  level grows from the root point, a later one grows off the level above.
     *
     *  @param direction first level only: the way it grows. Default up for the
     *      crown, down for the roots.
     *  @param lean first level only: degrees the direction is tilted, turned
     *      by a random azimuth.
     *  @param perParent how many children land on each parent, and their
     *      smallest distance along it.
     *  @param start where on the parents they may start.
     *  @param azimuth how they spread around the parents.
     *  @param angle degrees between the parent and the child. Default 30 to 60.
     *  @param length the branch length in blocks.
     *  @param lengthByStart a length factor along the start range.
     *  @param radius how thick.
     *  @param gravity how far the branch bends down.
     *  @param splits [Splits].
     *  @param curve [Curve].
     *  @param light how far the branch bends towards the light direction.
     *  @param maxBranches how many branches this level has at most. */
    public record Level(
            Optional<Vec3> direction,
            Range lean,
            PerParent perParent,
            Start start,
            Azimuth azimuth,
            Range angle,
            Range length,
            Optional<Scale> lengthByStart,
            Radius radius,
            Range gravity,
            Splits splits,
            Curve curve,
            Range light,
            Optional<Integer> maxBranches
    ) {
        /** up, the way a trunk grows. */
        static final Vec3 UP = new Vec3(NumberValue.ZERO, NumberValue.ONE, NumberValue.ZERO);
        static final Vec3 DOWN = new Vec3(NumberValue.ZERO, new NumberValue.Constant(-1), NumberValue.ZERO);
        static final Range ANGLE = Range.of(30, 60);

        static final Codec<Level> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.optionalFieldOf("direction").forGetter(Level::direction),
                Range.CODEC.optionalFieldOf("lean", Range.of(0)).forGetter(Level::lean),
                PerParent.CODEC.optionalFieldOf("per_parent", PerParent.DEFAULT).forGetter(Level::perParent),
                Start.CODEC.optionalFieldOf("start", Start.DEFAULT).forGetter(Level::start),
                Azimuth.CODEC.optionalFieldOf("azimuth", Azimuth.DEFAULT).forGetter(Level::azimuth),
                Range.CODEC.optionalFieldOf("angle", ANGLE).forGetter(Level::angle),
                Range.CODEC.fieldOf("length").forGetter(Level::length),
                Scale.CODEC.optionalFieldOf("length_by_start").forGetter(Level::lengthByStart),
                Radius.CODEC.fieldOf("radius").forGetter(Level::radius),
                Range.CODEC.optionalFieldOf("gravity", Range.of(0)).forGetter(Level::gravity),
                Splits.CODEC.optionalFieldOf("splits", Splits.NONE).forGetter(Level::splits),
                Curve.CODEC.optionalFieldOf("curve", Curve.STRAIGHT).forGetter(Level::curve),
                Range.CODEC.optionalFieldOf("light", Range.of(0)).forGetter(Level::light),
                Codec.intRange(0, MAX_BRANCHES).optionalFieldOf("max_branches").forGetter(Level::maxBranches)
        ).apply(i, Level::new));
    }

    // --- growing --------------------------------------------------------------------------------

    /** a level's values, resolved and checked once. */
    private record Rules(
            double[] direction,
            Drawn lean, Drawn count, double spacing, double startMin, double startMax, Unit unit,
            Mode mode, double step, double azJitter, Drawn angle, Drawn length,
            double[] lengthScale, Profile lengthProfile,
            Drawn rStart, boolean rStartShare, Drawn rEnd, boolean rEndShare,
            Profile profile, double[] radiusScale, Profile radiusProfile, double perLength,
            Drawn gravity, Drawn light, Drawn splits, double jag, Curve curve, int maxBranches
    ) {
        static Rules of(Level l, ResolveContext c, int level, Vec3 defaultDirection) {
            String at = "level " + level + ":";
            // Only level 0 resolves a direction. Later levels carry null and must not read it.
            double[] dir = level == 0 ? l.direction().orElse(defaultDirection).resolve(c, "direction") : null;
            ResolveContext pp = c.sub("per_parent");
            ResolveContext st = c.sub("start");
            ResolveContext az = c.sub("azimuth");
            ResolveContext ra = c.sub("radius");
            ResolveContext sp = c.sub("splits");
            // All keys are resolved up front, whether or not the level uses them.
            double startMin = l.start().min().resolveConstant(st.sub("min"));
            double startMax = l.start().max().resolveConstant(st.sub("max"));
            if (startMax < startMin) {
                throw new IllegalArgumentException("path: tree: " + at + " the start max is below its min");
            }
            double spacing = l.perParent().spacing().resolveConstant(pp.sub("spacing"));
            Drawn angle = l.angle().resolve(c.sub("angle"), at + " angle");
            // Only later levels use the angle, so the first level's angle is not bounded.
            if (level > 0 && (angle.lo() < 0 || angle.hi() > 180)) {
                throw new IllegalArgumentException("path: tree: " + at + " the angle must be between 0 and 180 degrees");
            }
            Drawn length = l.length().resolve(c.sub("length"), at + " length");
            // The negated test also rejects a NaN length.
            if (!(length.lo() >= 0)) {
                throw new IllegalArgumentException("path: tree: " + at + " the length must not be negative");
            }
            Drawn rStart = l.radius().start().value().resolve(ra.sub("start"), at + " radius start");
            Drawn rEnd = l.radius().end().value().resolve(ra.sub("end"), at + " radius end");
            if (rStart.lo() < 0 || rEnd.lo() < 0) {
                throw new IllegalArgumentException("path: tree: " + at + " a radius must not be negative");
            }
            // A share would be multiplied by the infinite parent radius passed for the trunk, so
            // it is rejected here.
            if (level == 0 && l.radius().start().share()) {
                throw new IllegalArgumentException("path: tree: the first level has no parent, its radius start needs blocks, not a share");
            }
            double perLength = l.radius().perLength().resolveConstant(ra.sub("per_length"));
            if (perLength < 0) {
                throw new IllegalArgumentException("path: tree: " + at + " the radius per length must not be negative");
            }
            double jag = l.splits().jitter().resolveConstant(sp.sub("jitter"));
            if (jag < 0) {
                throw new IllegalArgumentException("path: tree: " + at + " the splits jitter must not be negative");
            }
            return new Rules(dir, l.lean().resolve(c.sub("lean"), at + " lean"),
                    l.perParent().count().resolve(pp.sub("count"), at + " count"), spacing, startMin, startMax, l.start().unit(),
                    l.azimuth().mode(), l.azimuth().step().resolveConstant(az.sub("step")), l.azimuth().jitter().resolveConstant(az.sub("jitter")),
                    angle, length,
                    scale(l.lengthByStart(), c.sub("length_by_start")), l.lengthByStart().map(Scale::profile).orElse(Profile.LINEAR),
                    rStart, l.radius().start().share(), rEnd, l.radius().end().share(), l.radius().profile(),
                    scale(l.radius().byStart(), ra.sub("by_start")), l.radius().byStart().map(Scale::profile).orElse(Profile.LINEAR), perLength,
                    l.gravity().resolve(c.sub("gravity"), at + " gravity"),
                    l.light().resolve(c.sub("light"), at + " light"),
                    l.splits().count().resolve(sp.sub("count"), at + " splits"),
                    jag, l.curve(), l.maxBranches().orElse(Integer.MAX_VALUE));
        }

        private static double[] scale(Optional<Scale> s, ResolveContext c) {
            // Without a scale, the factor is 1 along the whole start range.
            return s.map(x -> new double[]{x.from().resolveConstant(c.sub("from")), x.to().resolveConstant(c.sub("to"))})
                    .orElse(new double[]{1, 1});
        }
    }

    /** one branch as a polyline, base first, with a radius and arc length per
     *  point. */
    private static final class Branch {
        /**
         * There are always at least two points. Both `at` and `segment` read `pos[i + 1]`.
         */
        final double[][] pos;
        final double[] radius;
        final double[] arc;
        final double rootArc;
        final double total;
        /**
         * `parent` is an index in the level above's list and `fork` is a segment of that parent.
         * Both are -1 for the trunk.
         */
        int parent = -1, fork = -1;

        Branch(double[][] pos, double[] radius, double rootArc) {
            this.pos = pos;
            this.radius = radius;
            this.rootArc = rootArc;
            arc = new double[pos.length];
            for (int i = 1; i < pos.length; i++) {
                arc[i] = arc[i - 1] + dist(pos[i - 1], pos[i]);
            }
            total = arc[arc.length - 1];
        }

        /** point at a fraction of the branch's own arc: position, unit
         *  direction, radius and arc length from the root. */
        double[] at(double f) {
            double s = f * total;
            int i = segment(f);
            double seg = arc[i + 1] - arc[i];
            // A segment of zero length gives u = 0 instead of dividing by zero.
            double u = seg > 1e-12 ? Math.max(0, Math.min(1, (s - arc[i]) / seg)) : 0;
            double[] a = pos[i], b = pos[i + 1];
            double[] d = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
            double l = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
            if (l > 1e-12) {
                d[0] /= l;
                d[1] /= l;
                d[2] /= l;
            } else {
                d[0] = 0;
                d[1] = 1;
                d[2] = 0;
            }
            // The layout is: position at 0 to 2, unit direction at 3 to 5, radius at 6, and arc
            // length from the root at 7.
            return new double[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u,
                    d[0], d[1], d[2], radius[i] + (radius[i + 1] - radius[i]) * u, rootArc + s};
        }

        int segment(double f) {
            double s = f * total;
            int i = 0;
            // The scan stops at the second-to-last point, so `i + 1` is always a valid index. A
            // fraction past the end maps to the last segment.
            while (i < pos.length - 2 && arc[i + 1] < s) {
                i++;
            }
            return i;
        }
    }

    private static double dist(double[] p, double[] q) {
        double dx = q[0] - p[0], dy = q[1] - p[1], dz = q[2] - p[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double draw(Drawn r, long h, long purpose) {
        return r.at(SdfHash.unit(SdfHash.combine(h, purpose)));
    }

    /** two unit normals spanning the circle around the direction {@code d}. */
    static double[][] frame(double[] d) {
        // The reference is up unless `d` is nearly vertical, then +z. This keeps the cross product
        // from vanishing. `d` must be a unit vector for both normals to be unit length.
        double[] ref = Math.abs(d[1]) < 0.999 ? new double[]{0, 1, 0} : new double[]{0, 0, 1};
        double ex = ref[1] * d[2] - ref[2] * d[1], ey = ref[2] * d[0] - ref[0] * d[2], ez = ref[0] * d[1] - ref[1] * d[0];
        double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
        ex /= el;
        ey /= el;
        ez /= el;
        return new double[][]{{ex, ey, ez}, {d[1] * ez - d[2] * ey, d[2] * ex - d[0] * ez, d[0] * ey - d[1] * ex}};
    }

    /** {@code d} tilted {@code angle} degrees out of it, turned {@code azimuth}
     *  degrees around it. */
    static double[] tilt(double[] d, double angle, double azimuth) {
        double[][] e = frame(d);
        // StrictMath gives the same trigonometric results on every JVM, so the same salt grows the
        // same tree.
        double a = angle * (Math.PI / 180), z = azimuth * (Math.PI / 180);
        double ca = StrictMath.cos(a), sa = StrictMath.sin(a), cz = StrictMath.cos(z), sz = StrictMath.sin(z);
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            r[i] = d[i] * ca + (e[0][i] * cz + e[1][i] * sz) * sa;
        }
        // Renormalising removes rounding drift, so callers always get a unit vector.
        double l = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        return new double[]{r[0] / l, r[1] / l, r[2] / l};
    }

    /** a run of {@code len} blocks from {@code base} along {@code dir}. With a
     *  {@code bend} it is cut into pieces of about [#BEND_PIECE] blocks, each
     *  following the bent direction at its middle. {@code splits} adds points at
     *  random fractions between 0.1 and 0.9, each moved sideways by up to
     *  {@code jag} blocks. Points come back as {x, y, z, the fraction of the
     *  run}. */
    private static double[][] polyline(double[] base, double[] dir, double len, double[] bend, int splits, double jag, long h) {
        boolean bends = bend[0] != 0 || bend[1] != 0 || bend[2] != 0;
        // Pieces are ceil(len / 2). The 1e-9 stops an exact multiple from adding a piece: 4 blocks
        // gives 2 pieces, 4.1 gives 3. Without a bend the run is one piece.
        int pieces = bends ? Math.max(1, (int) Math.ceil(len / BEND_PIECE - 1e-9)) : 1;
        // Base and end, plus the splits, plus the inner piece cuts. For example, 2 splits and 3
        // pieces give 2 + 2 + 2 = 6 fractions.
        int n = 2 + splits + (pieces - 1);
        double[] f = new double[n];
        boolean[] split = new boolean[n];
        f[0] = 0;
        for (int i = 0; i < splits; i++) {
            // Purpose 12 is SPLIT_POS. Splits fall in [0.1, 0.9), so they never land on the base
            // or the end.
            f[1 + i] = 0.1 + 0.8 * SdfHash.unit(SdfHash.combine(SdfHash.combine(h, 12), i));
            split[1 + i] = true;
        }
        for (int j = 1; j < pieces; j++) {
            f[splits + j] = (double) j / pieces;
        }
        f[n - 1] = 1;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Indices are sorted by fraction, with ties broken by index so the order is fixed. Sorting
        // indices keeps each point's split flag and hash key attached to it.
        java.util.Arrays.sort(order, (a, b) -> f[a] != f[b] ? Double.compare(f[a], f[b]) : Integer.compare(a, b));

        List<double[]> pts = new ArrayList<>();
        double[][] e = frame(dir);
        double[] cur = base.clone();
        double prevF = 0;
        pts.add(new double[]{base[0], base[1], base[2], 0});
        for (int o = 1; o < n; o++) {
            int idx = order[o];
            double fi = f[idx];
            // A fraction equal to the previous one, such as a split landing on a piece boundary,
            // adds no point. This keeps segments from having zero length.
            if (fi - prevF < 1e-9) {
                continue;
            }
            double fm = (prevF + fi) * 0.5;
            // The bend is applied at the middle fraction of each step, so it grows linearly along
            // the run. Pieces near the tip turn the most and the base leaves along `dir`.
            double vx = dir[0] + bend[0] * fm, vy = dir[1] + bend[1] * fm, vz = dir[2] + bend[2] * fm;
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // If the bend cancels the direction, that piece keeps the unbent direction.
            if (vl < 1e-9) {
                vx = dir[0];
                vy = dir[1];
                vz = dir[2];
            } else {
                vx /= vl;
                vy /= vl;
                vz /= vl;
            }
            // Steps add up to exactly `len` along the directions, before jag and smoothing change
            // the shape.
            double step = (fi - prevF) * len;
            cur = new double[]{cur[0] + vx * step, cur[1] + vy * step, cur[2] + vz * step};
            double[] p = {cur[0], cur[1], cur[2], fi};
            // Jag moves only the emitted point, never `cur`, so sideways offsets do not add up
            // along the branch. The offset uses the frame of the unbent direction.
            if (split[idx] && jag > 0) {
                long sh = SdfHash.combine(SdfHash.combine(h, 13), idx - 1);
                double a = SdfHash.signed(SdfHash.combine(sh, 1)) * jag;
                double b = SdfHash.signed(SdfHash.combine(sh, 2)) * jag;
                for (int k = 0; k < 3; k++) {
                    p[k] += e[0][k] * a + e[1][k] * b;
                }
            }
            pts.add(p);
            prevF = fi;
        }
        return pts.toArray(new double[0][]);
    }

    /** a uniform Catmull–Rom curve through {@code p} (x, y, z + carried value),
     *  adding [#SMOOTH_STEPS] points per segment. The end points are mirrored so
     *  the curve leaves them the way it came in. Fewer than three points have
     *  nothing to bend. */
    static double[][] smooth(double[][] p) {
        int n = p.length;
        // Fewer than three points are returned unchanged, as the same array.
        if (n < 3) {
            return p;
        }
        // Example: 3 input points give (3 - 1) * 4 + 1 = 9 output points.
        double[][] out = new double[(n - 1) * SMOOTH_STEPS + 1][];
        out[0] = p[0].clone();
        int o = 1;
        for (int i = 0; i + 1 < n; i++) {
            double[] p1 = p[i], p2 = p[i + 1];
            double[] p0 = i > 0 ? p[i - 1]
                    : new double[]{2 * p1[0] - p2[0], 2 * p1[1] - p2[1], 2 * p1[2] - p2[2], 0};
            double[] p3 = i + 2 < n ? p[i + 2]
                    : new double[]{2 * p2[0] - p1[0], 2 * p2[1] - p1[1], 2 * p2[2] - p1[2], 0};
            for (int j = 1; j <= SMOOTH_STEPS; j++) {
                double t = (double) j / SMOOTH_STEPS, t2 = t * t, t3 = t2 * t;
                double[] q = new double[4];
                for (int k = 0; k < 3; k++) {
                    q[k] = 0.5 * (2 * p1[k] + (p2[k] - p0[k]) * t
                            + (2 * p0[k] - 5 * p1[k] + 4 * p2[k] - p3[k]) * t2
                            + (3 * p1[k] - p0[k] - 3 * p2[k] + p3[k]) * t3);
                }
                // The carried fraction is interpolated linearly, not along the spline, so radius
                // profiles stay in step with the input points.
                q[3] = p1[3] + (p2[3] - p1[3]) * t;
                out[o++] = q;
            }
        }
        return out;
    }

    /** the grown levels of branches and how far along the arc they reach. */
    private static final class Growth {
        final List<List<Branch>> levels = new ArrayList<>();
        double far;
    }

    /** one budget for crown and roots together. */
    private static final class Budget {
        int branches;
        int nodes;
        final int total;
        boolean safety, full;

        Budget(int total) {
            this.total = total;
        }
    }

    /** adds each branch as a line, linked to its parent's line and the
     *  parent segment it forks from. */
    private static void lines(Growth g, String group, List<PathGraph.Line> out) {
        // `above` is the index in `out` of the first line of the previous level. The trunk has
        // parent -1, so restarting at -1 for the roots group is harmless.
        int above = -1;
        for (int lv = 0; lv < g.levels.size(); lv++) {
            int first = out.size();
            for (Branch b : g.levels.get(lv)) {
                int n = b.pos.length;
                double[] x = new double[n], y = new double[n], z = new double[n], rootArcs = new double[n];
                for (int j = 0; j < n; j++) {
                    x[j] = b.pos[j][0];
                    y[j] = b.pos[j][1];
                    z[j] = b.pos[j][2];
                    rootArcs[j] = b.rootArc + b.arc[j];
                }
                // `above + b.parent` finds the parent's line. This works only because each level's
                // lines are added in the same order as the level above's branch list, one after
                // another.
                out.add(new PathGraph.Line(b.parent < 0 ? -1 : above + b.parent, b.fork, false,
                        lv, group, b.rootArc, x, y, z, b.arc, rootArcs, b.radius, null, null));
            }
            above = first;
        }
    }

    /** grows a chain of levels, level by level, until the budget is full. */
    private static Growth grow(ResolveContext base, List<Level> chain, long salt, Vec3 defaultDirection,
                               double[] rootPos, double[] light, double flareRadius, double flareLength,
                               Profile flareProfile, Budget budget) {
        Growth g = new Growth();
        // Growth stops at the level where the budget becomes full, so `levels` can be shorter than
        // `chain`.
        for (int lv = 0; lv < chain.size() && !budget.full; lv++) {
            Rules r = Rules.of(chain.get(lv), base.sub(lv), lv, defaultDirection);
            List<Branch> mine = new ArrayList<>();
            if (lv == 0) {
                double[] d0 = r.direction();
                double dl = Math.sqrt(d0[0] * d0[0] + d0[1] * d0[1] + d0[2] * d0[2]);
                if (!(dl > 1e-9)) {
                    throw new IllegalArgumentException("path: tree: the first level's direction must not be zero");
                }
                // The trunk's key is level 0, parent 0, child 0. A child can never have this key,
                // because children exist only at level 1 and up.
                long h = SdfHash.combine(SdfHash.combine(SdfHash.combine(salt, 0), 0), 0);
                double[] dir = {d0[0] / dl, d0[1] / dl, d0[2] / dl};
                // Lean, its turn and the length are drawn from the trunk's key.
                double lean = draw(r.lean(), h, 14);
                if (lean != 0) {
                    dir = tilt(dir, lean, SdfHash.unit(SdfHash.combine(h, 15)) * 360);
                }
                double len = draw(r.length(), h, 7);
                if (!(len >= 0.25)) {
                    throw new IllegalArgumentException("path: tree: the first level must be at least 0.25 blocks long");
                }
                // A max_branches of 0 on the first level grows no trunk, and every later level
                // then has no parents.
                if (r.maxBranches() > 0) {
                    // The trunk gets an infinite parent radius, so its start radius is never
                    // capped. `sr` of 0 means the scales use their `from` value. Only the trunk
                    // carries the flare.
                    Branch b = branch(r, rootPos, dir, len, 0, Double.POSITIVE_INFINITY, 0,
                            h, light, flareRadius, flareLength, flareProfile);
                    if (take(budget, b)) {
                        mine.add(b);
                    }
                }
            } else {
                List<Branch> parents = g.levels.get(lv - 1);
                for (int p = 0; p < parents.size() && !budget.full && mine.size() < r.maxBranches(); p++) {
                    Branch parent = parents.get(p);
                    // The parent key uses -1 as the child slot, so it never collides with a child
                    // key, which uses kc of 0 or more. Purpose 1 is COUNT and 2 is AZ_BASE.
                    long ph = SdfHash.combine(SdfHash.combine(SdfHash.combine(salt, lv), p), -1);
                    int n = r.count().count(SdfHash.unit(SdfHash.combine(ph, 1)));
                    double total = parent.total;
                    if (!(total > 1e-9)) {
                        continue;
                    }
                    // Start positions along the parent; a position closer than
                    // `spacing` to an accepted one is drawn again, up to eight
                    // times, and then left out.
                    double fMin = r.startMin(), fMax = r.startMax();
                    // A start in blocks becomes a fraction of this parent. Example: 2 to 6 on an
                    // 8-block parent gives 0.25 to 0.75. Both ends are then clamped to 0..1.
                    if (r.unit() == Unit.BLOCKS) {
                        fMin /= total;
                        fMax /= total;
                    }
                    fMin = Math.max(0, Math.min(1, fMin));
                    fMax = Math.max(0, Math.min(1, fMax));
                    // The count is capped at MAX_BRANCHES to bound the array. The budget stops far
                    // earlier in practice.
                    double[] starts = new double[Math.min(n, MAX_BRANCHES)];
                    int accepted = 0;
                    for (int ci = 0; ci < starts.length; ci++) {
                        long ch = SdfHash.combine(SdfHash.combine(SdfHash.combine(SdfHash.combine(salt, lv), p), ci), 3);
                        for (int attempt = 0; attempt < 8; attempt++) {
                            double s = fMin + (fMax - fMin) * SdfHash.unit(SdfHash.combine(ch, attempt));
                            boolean ok = true;
                            // Spacing is in blocks, so the fraction gap is scaled by the parent's
                            // length. A spacing of 0 or less skips the check.
                            for (int j = 0; j < accepted && r.spacing() > 0; j++) {
                                if (Math.abs(s - starts[j]) * total < r.spacing()) {
                                    ok = false;
                                    break;
                                }
                            }
                            if (ok) {
                                starts[accepted++] = s;
                                break;
                            }
                        }
                    }
                    // Sorting makes kc follow the order from the base to the tip. Spiral and
                    // opposite turns step along this order, and each child's key uses it.
                    double[] sorted = java.util.Arrays.copyOf(starts, accepted);
                    java.util.Arrays.sort(sorted);
                    // One azimuth base is drawn per parent, shared by all of its children.
                    double azBase = SdfHash.unit(SdfHash.combine(ph, 2)) * 360;
                    for (int kc = 0; kc < sorted.length && !budget.full && mine.size() < r.maxBranches(); kc++) {
                        // Each child is keyed by its order along the parent.
                        long h = SdfHash.combine(SdfHash.combine(SdfHash.combine(salt, lv), p), kc);
                        double s = sorted[kc];
                        // `sr` is the child's place within the start range, from 0 to 1, and feeds
                        // length_by_start and by_start. When the range has no width it is 0.
                        double sr = fMax > fMin ? (s - fMin) / (fMax - fMin) : 0;
                        double[] at = parent.at(s);
                        double az = azimuthOf(r.mode(), h, azBase, kc, r.step())
                                + SdfHash.signed(SdfHash.combine(h, 5)) * r.azJitter();
                        // The angle is measured from the parent's direction at the fork. Purpose 6
                        // is ANGLE and 5 is AZ_JITTER.
                        double[] dir = tilt(new double[]{at[3], at[4], at[5]}, draw(r.angle(), h, 6), az);
                        double len = draw(r.length(), h, 7) * factor(r.lengthScale(), r.lengthProfile(), sr);
                        // Children shorter than 0.25 blocks, or with a NaN length, are dropped
                        // silently and cost no budget. A trunk that short is an error instead.
                        if (len >= 0.25) {
                            // The parent's radius at the fork caps the child's start radius. The
                            // child's arc carries on from the parent's arc at the fork point.
                            Branch b = branch(r, new double[]{at[0], at[1], at[2]}, dir, len, sr, at[6], at[7],
                                    h, light, 0, 1, Profile.LINEAR);
                            b.parent = p;
                            b.fork = parent.segment(s);
                            if (take(budget, b)) {
                                mine.add(b);
                            }
                        }
                    }
                }
            }
            g.levels.add(mine);
        }
        for (List<Branch> l : g.levels) {
            for (Branch b : l) {
                g.far = Math.max(g.far, b.rootArc + b.total);
            }
        }
        return g;
    }

    private static double azimuthOf(Mode mode, long h, double base, int kc, double step) {
        return switch (mode) {
            // The random mode ignores the per-parent base and the step.
            case RANDOM -> SdfHash.unit(SdfHash.combine(h, 4)) * 360;
            case SPIRAL -> base + kc * step;
            // Example: kc 0, 1, 2, 3 turn to base + 0, + 180, + 90 and + 270.
            case OPPOSITE -> base + (kc % 2) * 180 + (kc / 2) * 90;
        };
    }

    /** keeps a branch if both the safety caps and the tree's budget allow;
     *  otherwise the budget is marked full. */
    private static boolean take(Budget budget, Branch b) {
        // The max_total limit is checked first, so reaching it marks the budget full without
        // raising the safety warning.
        if (budget.branches >= budget.total) {
            budget.full = true;
            return false;
        }
        // Nodes are counted as the final points, after smoothing. A smooth branch therefore costs
        // about SMOOTH_STEPS times as many.
        if (budget.branches >= MAX_BRANCHES || budget.nodes + b.pos.length > MAX_NODES) {
            budget.full = true;
            budget.safety = true;
            return false;
        }
        budget.branches++;
        budget.nodes += b.pos.length;
        return true;
    }

    /** {@code scale}'s factor at a parent fraction. */
    private static double factor(double[] scale, Profile profile, double sr) {
        // Example: from 1 to 0.5 with a linear profile gives 0.75 at `sr` 0.5.
        return scale[0] + (scale[1] - scale[0]) * profile.eval(sr);
    }

    private static Branch branch(Rules r, double[] base, double[] dir, double len, double sr, double parentR,
                                 double rootArc, long h, double[] light, double flareRadius, double flareLength,
                                 Profile flareProfile) {
        double thick = factor(r.radiusScale(), r.radiusProfile(), sr);
        // Example: a share of 0.5 on a parent of radius 2, per_length 0.1, a length of 10 and a
        // factor of 1 gives 0.5 * 2 + 0.1 * 10 = 2. That is then capped at the parent's radius.
        double r0 = (draw(r.rStart(), h, 8) * (r.rStartShare() ? parentR : 1) + r.perLength() * len) * thick;
        r0 = Math.min(r0, parentR);
        // An end given as a share is a share of `r0`, which is already scaled. An end in blocks is
        // scaled by `thick` here. Either way it is capped at `r0`.
        double r1 = r.rEndShare() ? draw(r.rEnd(), h, 9) * r0 : draw(r.rEnd(), h, 9) * thick;
        r1 = Math.min(r1, r0);
        double gravity = draw(r.gravity(), h, 10);
        double towards = draw(r.light(), h, 16);
        // The light pull and gravity together form the bend vector that `polyline` adds, scaled by
        // the fraction along the run. Gravity acts only on y.
        double[] bend = {light[0] * towards, light[1] * towards - gravity, light[2] * towards};
        int splits = r.splits().count(SdfHash.unit(SdfHash.combine(h, 11)));
        // At most 64 splits are used per branch, whatever the count draws.
        double[][] pts = polyline(base, dir, len, bend, Math.min(splits, 64), r.jag(), h);
        if (r.curve() == Curve.SMOOTH) {
            pts = smooth(pts);
        }
        double[][] pos = new double[pts.length][];
        double[] radius = new double[pts.length];
        for (int i = 0; i < pts.length; i++) {
            pos[i] = new double[]{pts[i][0], pts[i][1], pts[i][2]};
            double f = pts[i][3];
            double rr = r0 + (r1 - r0) * r.profile().eval(f);
            if (flareRadius > 0) {
                // The flare adds flareRadius * (1 - profile(d / flareLength)) at d blocks along
                // the run.
                rr += flareRadius * (1 - flareProfile.eval(f * len / flareLength));
            }
            // Every point keeps at least MIN_RADIUS, even when the end share is 0.
            radius[i] = Math.max(MIN_RADIUS, rr);
        }
        return new Branch(pos, radius, rootArc);
    }
}
