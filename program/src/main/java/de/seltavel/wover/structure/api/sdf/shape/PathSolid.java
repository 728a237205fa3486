package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BBeam;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BPath;
import de.seltavel.wunderlib.math.sdf.BPrimitive;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.Profile;
import de.seltavel.wunderlib.math.sdf.Scalar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Solid body along the <em>paths:</em> the selected lines become one round
 * path or one rect beam; the radius rule decides the radius at every vertex:
 *
 * <ul>
 *   <li><b>profile:</b> {@code start}/{@code end} along the line's arc,
 *       shaped by a {@code profile} curve — a constant radius is just the
 *       same value twice.
 *   <li><b>pipe:</b> every tip carries {@code tip}, a node carries
 *       {@code Rᵉ = Σ child's (R + taper·edge)ᵉ}, clamped to {@code max}.
 *   <li><b>native:</b> the generator's own radius.
 * </ul>
 *
 * <p>The section is a <b>circle</b>, an <b>ellipse</b> (the round section
 * reshaped by its {@code ratio}) or a <b>rect</b> of {@code width} and
 * {@code depth}, whose radii act as factors on its size; {@code corner}
 * rounds the rectangle, {@code twist} rolls it around the axis. A straight,
 * unrounded rect of constant size lowers to a {@link BTransform}-wrapped box;
 * anything else stays a beam.
 *
 * <p>Priority is the overlap rule: on top wins where both overlap.
 *
 * <p>Example: {@code "paths":[{"type":"solid","radius":{"type":"profile","start":0.5,"end":0.25}}]}
 * — a segment with a {@code widen} fattens by it.
 *
 * @param role     occupant role id of the whole claim
 * @param radius   the radius rule; never absent on a round section
 * @param flare    the flare term, added on top of the rule
 * @param section  circle, ellipse or rect
 * @param k        smoothing of the built node, scaled by the graph's scale
 * @param priority slot priority (on top wins)
 * @param group    segment group, or every segment
 * @param level    level filter, or every level
 * @param t        arc anchor; absent means the generator's default
 */
public record PathSolid(
        String role,
        Optional<Radius> radius,
        Optional<Flare> flare,
        Section section,
        NumberValue k, int priority,
        Optional<String> group,
        Optional<SdfAttach.Levels> level,
        Optional<SdfAttach.T> t
) implements SdfPathUse {
    @Override
    public String type() {
        return "solid";
    }

    /**
     * The radius rule along the arc.
     */
    public sealed interface Radius {
        Codec<Radius> CODEC = Codec.STRING.partialDispatch("type",
                r -> DataResult.success(switch (r) {
                    // These names must match the decode cases below, or a rule cannot be read
                    // back.
                    case ProfileRule p -> "profile";
                    case PipeRule p -> "pipe";
                    case NativeRule n -> "native";
                }),
                t -> switch (t) {
                    case "profile" -> DataResult.success(ProfileRule.MAP);
                    case "pipe" -> DataResult.success(PipeRule.MAP);
                    case "native" -> DataResult.success(NativeRule.MAP);
                    default -> DataResult.error(() -> "solid: unknown radius rule '" + t + "' (profile, pipe, native)");
                });
    }

    /** The radius curves from {@code start} to {@code end}; {@code end} defaults to {@code start}. */
    public record ProfileRule(
            NumberValue start, NumberValue end, Profile profile
    ) implements Radius {
        static final MapCodec<ProfileRule> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NumberValue.CODEC.fieldOf("start").forGetter(ProfileRule::start),
                NumberValue.CODEC.optionalFieldOf("end").forGetter(r -> Optional.of(r.end)),
                Profile.CODEC.optionalFieldOf("profile", Profile.LINEAR).forGetter(ProfileRule::profile)
        ).apply(i, (s, e, p) -> new ProfileRule(s, e.orElse(s), p)));
    }

    /** Each tip carries {@code tip}, {@code Rᵉ = Σ child's Rᵉ} per fork with {@code e} the exponent. */
    public record PipeRule(
            NumberValue tip, NumberValue exponent,
            NumberValue taper, NumberValue max
    ) implements Radius {
        static final MapCodec<PipeRule> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("tip", new NumberValue.Constant(0.3)).forGetter(PipeRule::tip),
                NumberValue.CODEC.optionalFieldOf("exponent", new NumberValue.Constant(2.0)).forGetter(PipeRule::exponent),
                NumberValue.CODEC.optionalFieldOf("taper", NumberValue.ZERO).forGetter(PipeRule::taper),
                NumberValue.CODEC.optionalFieldOf("max", new NumberValue.Constant(8.0)).forGetter(PipeRule::max)
        ).apply(i, PipeRule::new));
    }

    /** The generator's own radius (tree). */
    public record NativeRule() implements Radius {
        static final MapCodec<NativeRule> MAP = MapCodec.unit(NativeRule::new);
    }

    /**
     * Flare at the root: adds {@code radius}, fading over {@code length} of
     * root arc as shaped by {@code profile}. Added on top of every rule.
     */
    public record Flare(NumberValue radius, NumberValue length, Profile profile) {
        static final Codec<Flare> CODEC = RecordCodecBuilder.create(i -> i.group(
                NumberValue.CODEC.fieldOf("radius").forGetter(Flare::radius),
                NumberValue.CODEC.optionalFieldOf("length", new NumberValue.Constant(3.0)).forGetter(Flare::length),
                Profile.CODEC.optionalFieldOf("profile", Profile.LINEAR).forGetter(Flare::profile)
        ).apply(i, Flare::new));

        Resolved resolve(ResolveContext ctx, String err) {
            final double r = radius.resolveConstant(ctx.sub("radius"));
            final double l = length.resolveConstant(ctx.sub("length"));
            // Written as `!(l > 0)` so a length of zero or NaN is rejected; the length divides the
            // root arc.
            if (r < 0 || !(l > 0)) {
                throw new IllegalArgumentException(err + "flare radius must not be negative, its length must be positive");
            }
            return new Resolved(r, l, profile);
        }

        record Resolved(double radius, double length, Profile profile) {
            /**
             * Zero radius adds nothing. The length of 1 only keeps the division by `length()`
             * finite.
             */
            static final Resolved NONE = new Resolved(0, 1, Profile.LINEAR);
        }
    }

    /**
     * The cross-section: a circle, an ellipse that reshapes the round one by
     * its axis {@code ratio}, or a rect.
     *
     * @param type   the section shape
     * @param ratio  the axis ratio in ellipse mode (1 is circular)
     * @param width  the full width of the rect
     * @param depth  the full depth of the rect
     * @param corner the corner rounding (rect)
     * @param twist  the roll around the axis in degrees (rect)
     * @param up     the reference direction of the rect's frame
     */
    public record Section(
            SectionType type, NumberValue ratio,
            NumberValue width, NumberValue depth, NumberValue corner,
            NumberValue twist, Vec3 up
    ) {
        static final Vec3 UP = new Vec3(NumberValue.ZERO, NumberValue.ONE, NumberValue.ZERO);
        static final Section CIRCLE = new Section(SectionType.CIRCLE,
                NumberValue.ONE, NumberValue.ONE, NumberValue.ONE,
                NumberValue.ZERO, NumberValue.ZERO, UP);
        private static final MapCodec<Section> ELLIPSE = RecordCodecBuilder.mapCodec(i -> i.group(
                NumberValue.CODEC.optionalFieldOf("ratio", NumberValue.ONE).forGetter(Section::ratio)
        ).apply(i, r -> new Section(SectionType.ELLIPSE, r, NumberValue.ONE, NumberValue.ONE,
                NumberValue.ZERO, NumberValue.ZERO, UP)));
        private static final MapCodec<Section> RECT = RecordCodecBuilder.mapCodec(i -> i.group(
                NumberValue.CODEC.fieldOf("width").forGetter(Section::width),
                NumberValue.CODEC.fieldOf("depth").forGetter(Section::depth),
                NumberValue.CODEC.optionalFieldOf("corner", NumberValue.ZERO).forGetter(Section::corner),
                NumberValue.CODEC.optionalFieldOf("twist", NumberValue.ZERO).forGetter(Section::twist),
                Vec3.CODEC.optionalFieldOf("up", UP).forGetter(Section::up)
        ).apply(i, (w, d, c, t, u) -> new Section(SectionType.RECT, NumberValue.ONE, w, d, c, t, u)));
        static final Codec<Section> CODEC = Codec.STRING.partialDispatch("type",
                s -> DataResult.success(s.type.name().toLowerCase(Locale.ROOT)),
                t -> switch (t) {
                    case "circle" -> DataResult.success(MapCodec.unit(CIRCLE));
                    case "ellipse" -> DataResult.success(ELLIPSE);
                    case "rect" -> DataResult.success(RECT);
                    default -> DataResult.error(() -> "solid: unknown section '" + t + "' (circle, ellipse, rect)");
                });
    }

    /** The section shape; an ellipse is the round section reshaped by its ratio. */
    enum SectionType {
        CIRCLE, ELLIPSE, RECT
    }

    /**
     * The smallest radius for the profile rule and for widened round sections. Pipe and native
     * radii are not floored by it.
     */
    static final double MIN_RADIUS = 0.05;
    static final MapCodec<PathSolid> MAP = RecordCodecBuilder.<PathSolid>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("role", "main").forGetter(PathSolid::role),
            Radius.CODEC.optionalFieldOf("radius").forGetter(PathSolid::radius),
            Flare.CODEC.optionalFieldOf("flare").forGetter(PathSolid::flare),
            Section.CODEC.optionalFieldOf("section", Section.CIRCLE).forGetter(PathSolid::section),
            NumberValue.CODEC.optionalFieldOf("k", NumberValue.ZERO).forGetter(PathSolid::k),
            Codec.INT.optionalFieldOf("priority", 1).forGetter(PathSolid::priority),
            Codec.STRING.optionalFieldOf("group").forGetter(PathSolid::group),
            SdfAttach.Levels.CODEC.optionalFieldOf("level").forGetter(PathSolid::level),
            SdfAttach.T.CODEC.optionalFieldOf("t").forGetter(PathSolid::t)
    ).apply(i, PathSolid::new)).validate(s ->
            s.radius.isEmpty() && s.section.type != SectionType.RECT
                    ? DataResult.error(() -> "solid: a round section needs a \"radius\" (profile, pipe or native)")
                    : DataResult.success(s));

    /** Resolves the per-vertex radii of the selected lines. */
    private interface Rule {
        /**
         * Returns one array per entry of `segs`, in that order, with one radius or factor per
         * vertex of the line.
         */
        double[][] radii(PathGraph g, List<Integer> segs,
                         Flare.@Nullable Resolved flare, String err);
    }

    @Override
    public void build(PathContext pc, PathGraph g, PathOut out) {
        final ResolveContext u = pc.ctx();
        final String err = "path: solid: ";
        // An absent group or level passes null, meaning every segment or every level.
        final List<Integer> segs = g.select(group.orElse(null), level.orElse(null));
        // An empty selection under a group or level filter builds nothing. Without a filter it
        // means the graph has no segment.
        if (segs.isEmpty()) {
            if (group.isPresent() || level.isPresent()) return;
            throw new IllegalArgumentException(err + "no segment");
        }
        final Rule rule = rule(u.sub("radius"), err, g);
        final Flare.Resolved fl = flare.map(f -> f.resolve(u.sub("flare"), err)).orElse(null);
        final double kk = k.resolveConstant(u.sub("k"));
        final SdfAttach.T tt = t.orElse(pc.defaultT());
        final ResolveContext sc = u.sub("section");
        final double[][] r = rule.radii(g, segs, fl, err);
        // The radii are written out per selected line before the shape is built, and the rect path
        // does so too.
        for (int s = 0; s < segs.size(); s++) out.radius(segs.get(s), r[s]);
        final BNode shape;
        if (section.type == SectionType.RECT) {
            final double w = section.width.resolveConstant(sc.sub("width"));
            final double d = section.depth.resolveConstant(sc.sub("depth"));
            final double corner = section.corner.resolveConstant(sc.sub("corner"));
            final double twist = section.twist.resolveConstant(sc.sub("twist"));
            final double[] up = section.up.resolve(sc, "up");
            if (!(w > 0) || !(d > 0) || corner < 0) {
                throw new IllegalArgumentException(err + "a rect needs a positive width and depth, a corner not negative");
            }
            // Halved because the beam works in half extents. The smoothing is scaled by the
            // graph's scale.
            shape = beam(u, g, segs, r, tt, w * 0.5, d * 0.5, corner, twist, up, kk * g.scale(), err);
        } else {
            final double ratio = section.type == SectionType.ELLIPSE
                    ? section.ratio.resolveConstant(sc.sub("ratio")) : 1.0;
            shape = path(u, g, segs, r, tt, kk * g.scale(), ratio, err);
        }
        out.add(new BGroup.Slot(shape, null, priority, -1));
    }

    private BPath path(ResolveContext u, PathGraph g, List<Integer> segs,
                       double[][] radius, SdfAttach.T tt,
                       double k, double ratio, String err) {
        final double far = tt == SdfAttach.T.ROOT ? g.far(group.orElse(null)) : 0;
        final BPath.Builder builder = new BPath.Builder();
        for (int s = 0; s < segs.size(); s++) {
            final PathGraph.Line l = g.lines().get(segs.get(s));
            final double[] r = radius[s];
            final double[] w = l.widen();
            final double total = l.total();
            double pr = 0, pt = 0;
            for (int j = 0; j < l.size(); j++) {
                // With `widen` the radius is scaled and floored at `MIN_RADIUS`. Without it the
                // rule's radius is used as is.
                final double rr = w == null ? r[j]
                        : Math.max(MIN_RADIUS, r[j] * w[j]);
                // Under LINE the anchor runs 0…1 along the line's own arc. Under ROOT it runs
                // along root arc over `far`, and it is 0 when `far` is not positive.
                final double tv = tt == SdfAttach.T.LINE ? l.arc()[j] / total
                        : far > 0 ? l.rootArcs()[j] / far : 0;
                // Each piece joins the previous vertex to this one. A line with a single vertex
                // adds no piece.
                if (j > 0) {
                    builder.add(l.x()[j - 1], l.y()[j - 1], l.z()[j - 1],
                            pr, l.x()[j], l.y()[j], l.z()[j],
                            rr, pt, tv);
                }
                pr = rr;
                pt = tv;
            }
        }
        // Fails when no selected line had two vertices.
        if (builder.size() == 0) throw new IllegalArgumentException(err + "no segment");
        return builder.build(u.role(role), k, ratio);
    }

    private BNode beam(ResolveContext u, PathGraph g, List<Integer> segs, double[][] factor,
                       SdfAttach.T tt, double hw, double hd,
                       double corner, double twist, double[] up, double k, String err) {
        final double ul = Math.sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]);
        // Rejects a zero and a NaN length; `up` is normalised right after.
        if (!(ul > 1e-9)) {
            throw new IllegalArgumentException(err + "the rect's up must not be zero");
        }
        final double[] ref = { up[0] / ul, up[1] / ul, up[2] / ul };
        final double far = tt == SdfAttach.T.ROOT ? g.far(group.orElse(null)) : 0;
        final double ct = Affine.cosDeg(twist), st = Affine.sinDeg(twist);
        final BBeam.Builder builder = new BBeam.Builder();
        // Tracks whether the beam is one straight piece of constant size, which lowers to a box.
        double[] firstA = null, lastB = null;
        double[] boxSide = null, boxOther = null, boxTan = null;
        double boxW = 0, boxD = 0;
        boolean straight = true;
        for (int s = 0; s < segs.size(); s++) {
            final PathGraph.Line l = g.lines().get(segs.get(s));
            final int n = l.size();
            final double[] w = new double[n], d = new double[n], tv = new double[n];
            for (int j = 0; j < n; j++) {
                final double f = l.widen() == null ? factor[s][j] : factor[s][j] * l.widen()[j];
                // Written as `!(f > 0)` so zero, negative and NaN factors are all rejected.
                if (!(f > 0)) {
                    throw new IllegalArgumentException(err + "the factor of a rect must be positive");
                }
                // `hw` and `hd` are half the rect's width and depth, so the radius rule acts as a
                // factor on them. Example: width 2 and factor 1.5 give a half-width of 1.5.
                w[j] = hw * f;
                d[j] = hd * f;
                tv[j] = tt == SdfAttach.T.LINE ? l.arc()[j] / l.total()
                        : far > 0 ? l.rootArcs()[j] / far : 0;
            }
            for (int j = 1; j < n; j++) {
                final double[] a = l.pos(j - 1), b = l.pos(j);
                final double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
                final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A zero-length piece has no tangent, so it is skipped and adds no piece.
                if (!(len > 1e-9)) continue;
                // Each piece's frame comes from its tangent and the reference up.
                final double[] tan = {dx / len, dy / len, dz / len};
                final double[][] fr = frame(tan, ref, ct, st);
                // An interior joint passes the larger half-extent of its vertex. The first and
                // last vertex of a line pass 0.
                final double e0 = j - 1 > 0 ? Math.max(w[j - 1], d[j - 1]) : 0;
                final double e1 = j < n - 1 ? Math.max(w[j], d[j]) : 0;
                builder.add(a, b, w[j - 1], d[j - 1], w[j], d[j],
                        tv[j - 1], tv[j], fr[0], fr[1], e0, e1);
                if (firstA == null) {
                    firstA = a; boxSide = fr[0]; boxOther = fr[1]; boxTan = tan;
                    boxW = w[j - 1]; boxD = d[j - 1];
                } else if (s > 0 || lastB == null || !same(boxTan, tan)
                        || !same(boxSide, fr[0]) || !same(boxOther, fr[1])
                        || lastB[0] != a[0] || lastB[1] != a[1] || lastB[2] != a[2]) {
                    straight = false;
                }
                // The sizes must be exactly equal at both ends of every piece, not merely close.
                if (w[j] != boxW || d[j] != boxD || w[j - 1] != boxW || d[j - 1] != boxD) straight = false;
                lastB = b;
            }
        }
        if (builder.size() == 0) throw new IllegalArgumentException(err + "no segment");
        final int role = u.role(this.role);
        // A rounded corner always stays a beam, even when straight.
        if (!straight || corner != 0) return builder.build(role, k, corner);
        // The box length spans from the first start to the last end. The arc anchors are not used
        // by the box.
        final double dx = lastB[0] - firstA[0], dy = lastB[1] - firstA[1], dz = lastB[2] - firstA[2];
        final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The tangent is rebuilt as side × other from the snapped columns. This keeps the box
        // frame right-handed and equal to the tangent up to rounding, because side ⟂ tangent and
        // other = tangent × side.
        final double[] tan = frameTangent(boxSide, boxOther);
        // A straight, unrounded beam becomes a box transformed onto the
        // frame's axes around the midpoint of its ends.
        final Affine at = new Affine(
                boxSide[0], boxOther[0], tan[0],
                boxSide[1], boxOther[1], tan[1],
                boxSide[2], boxOther[2], tan[2],
                (firstA[0] + lastB[0]) * 0.5, (firstA[1] + lastB[1]) * 0.5, (firstA[2] + lastB[2]) * 0.5);
        return new BTransform(at, new BPrimitive(BPrimitive.Kind.BOX, role,
                new Scalar[]{new Scalar.Const(boxW * 2), new Scalar.Const(boxD * 2), new Scalar.Const(len)}));
    }

    private static boolean same(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) <= 1e-9 && Math.abs(a[1] - b[1]) <= 1e-9
                && Math.abs(a[2] - b[2]) <= 1e-9;
    }

    /** The frame's tangent as {@code side × other}. */
    private static double[] frameTangent(double[] s, double[] o) {
        return new double[] { s[1] * o[2] - s[2] * o[1], s[2] * o[0] - s[0] * o[2], s[0] * o[1] - s[1] * o[0] };
    }

    /**
     * The rect's frame over a tangent: side and other axes from the reference
     * {@code up}, rolled by the {@code twist} angle. When the tangent is
     * within one degree of {@code up}, z is used as reference instead, and x
     * when that still leaves no side axis.
     */
    static double[][] frame(double[] t, double[] up, double ct, double st) {
        double[] ref = up;
        // The absolute value treats a tangent that points along `up` and one that points against
        // it alike.
        if (Math.abs(t[0] * up[0] + t[1] * up[1] + t[2] * up[2]) > COS_ONE_DEGREE) {
            ref = new double[] { 0, 0, 1 };
        }
        // side = ref × t. It becomes zero only when the tangent is parallel to the reference,
        // which the x fallback covers.
        double sx = ref[1] * t[2] - ref[2] * t[1];
        double sy = ref[2] * t[0] - ref[0] * t[2];
        double sz = ref[0] * t[1] - ref[1] * t[0];
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (!(sl > 1e-9)) {
            ref = new double[] { 1, 0, 0 };
            sx = ref[1] * t[2] - ref[2] * t[1];
            sy = ref[2] * t[0] - ref[0] * t[2];
            sz = ref[0] * t[1] - ref[1] * t[0];
            sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        }
        sx /= sl; sy /= sl; sz /= sl;
        // other = t × side completes a right-handed frame with the tangent as its third axis.
        final double ox = t[1] * sz - t[2] * sy;
        final double oy = t[2] * sx - t[0] * sz;
        final double oz = t[0] * sy - t[1] * sx;
        // Rolls side and other by the twist. Example: twist 90 turns side into other and other
        // into −side.
        final double[] side = {sx * ct + ox * st, sy * ct + oy * st, sz * ct + oz * st};
        final double[] other = {ox * ct - sx * st, oy * ct - sy * st, oz * ct - sz * st};
        // Snap the columns' rounding dust back to exact values.
        final Affine m = new Affine(side[0], other[0], t[0],
                side[1], other[1], t[1], side[2], other[2], t[2], 0, 0, 0).snapExact();
        // Returns the first two columns, side and other, after snapping.
        return new double[][] {{ m.m00(), m.m10(), m.m20() }, { m.m01(), m.m11(), m.m21() }};
    }

    /** cos 1 °: above it the tangent counts as parallel to {@code up}. */
    private static final double COS_ONE_DEGREE = Math.cos(Math.toRadians(1));

    private Rule rule(ResolveContext rc, String err, PathGraph g) {
        if (radius.isEmpty()) {
            // No rule: a factor of one everywhere, the rect keeps its own size.
            return (gr, segs, fl, e) -> profile(gr, segs, 1, 1, Profile.LINEAR, fl, 0);
        }
        return switch (radius.get()) {
            case ProfileRule p -> {
                final double r0 = p.start().resolveConstant(rc.sub("start"));
                final double r1 = p.end().resolveConstant(rc.sub("end"));
                if (!(r0 > 0 && r1 > 0)) {
                    throw new IllegalArgumentException(err + "the radii must be positive");
                }
                // The profile rule floors every radius at `MIN_RADIUS`.
                yield (gr, segs, fl, e) -> profile(gr, segs, r0, r1, p.profile(), fl, MIN_RADIUS);
            }
            case PipeRule p -> {
                final double tip = p.tip().resolveConstant(rc.sub("tip"));
                final double ex = p.exponent().resolveConstant(rc.sub("exponent"));
                final double taper = p.taper().resolveConstant(rc.sub("taper"));
                final double max = p.max().resolveConstant(rc.sub("max"));
                // Requires tip > 0, exponent ≥ 1, a taper not negative and max ≥ tip, so the clamp
                // in `pipe` has a non-empty range.
                if (!(tip > 0 && ex >= 1 && !(taper < 0) && max >= tip)) {
                    throw new IllegalArgumentException(
                            err + "the pipe's tip must be positive, exponent at least 1, taper not negative and max at least tip");
                }
                yield (gr, segs, fl, e) -> pipe(gr, segs, tip, ex, taper, max, fl);
            }
            case NativeRule n -> (gr, segs, fl, e) -> {
                final double[][] out = new double[segs.size()][];
                for (int s = 0; s < segs.size(); s++) {
                    final PathGraph.Line l = gr.lines().get(segs.get(s));
                    final double[] nr = l.radius();
                    if (nr == null) {
                        throw new IllegalArgumentException(
                                e + "the radius rule native needs a generator that decides radii (tree)");
                    }
                    final double[] r = new double[l.size()];
                    for (int j = 0; j < r.length; j++) {
                        // Native radii get the flare added but no floor.
                        r[j] = fl == null ? nr[j] : nr[j]
                                + fl.radius() * (1.0 - fl.profile().eval(l.rootArcs()[j] / fl.length()));
                    }
                    out[s] = r;
                }
                return out;
            };
        };
    }

    private static double[][] profile(PathGraph g, List<Integer> segs,
                                      double r0, double r1, Profile p,
                                      Flare.@Nullable Resolved flare, double floor) {
        final double[][] out = new double[segs.size()][];
        final Flare.Resolved f = flare == null ? Flare.Resolved.NONE : flare;
        for (int s = 0; s < segs.size(); s++) {
            final PathGraph.Line l = g.lines().get(segs.get(s));
            final double[] r = new double[l.size()];
            final double total = l.total();
            for (int j = 0; j < r.length; j++) {
                // The profile's parameter is the arc along the line itself. The flare instead uses
                // the arc from the root.
                final double tt = l.arc()[j] / total;
                // Example: start 0.5, end 0.25 and a linear profile give 0.375 at the middle of
                // the line.
                r[j] = Math.max(floor, r0 + (r1 - r0) * p.eval(tt)
                        + f.radius() * (1.0 - f.profile().eval(l.rootArcs()[j] / f.length())));
            }
            out[s] = r;
        }
        return out;
    }

    private static double[][] pipe(PathGraph g, List<Integer> segs,
                                   double tip, double exponent,
                                   double taper, double max, Flare.@Nullable Resolved flare) {
        // One node per vertex; a joined line's first vertex is its parent's
        // fork node, so a fork sums the flow of all its children.
        final int[][] node = new int[g.lines().size()][];
        final List<int[]> at = new ArrayList<>();
        for (final int li : segs) {
            final PathGraph.Line l = g.lines().get(li);
            node[li] = new int[l.size()];
            for (int j = 0; j < l.size(); j++) {
                // Only a joined line whose parent is already numbered shares the parent's fork
                // node, so the fork gathers that line's flow. Any other line's first vertex gets
                // its own node.
                if (j == 0 && l.joined() && node[l.parent()] != null) {
                    node[li][0] = node[l.parent()][l.fork()];
                } else {
                    node[li][j] = at.size();
                    at.add(new int[]{li, j});
                }
            }
        }
        final int n = at.size();
        final int[] parent = new int[n];
        final double[] arc = new double[n];
        final int[] children = new int[n];
        for (int i = 0; i < n; i++) {
            final int li = at.get(i)[0], j = at.get(i)[1];
            final PathGraph.Line l = g.lines().get(li);
            arc[i] = l.rootArcs()[j];
            // A vertex hangs on the previous one of its line; a line's first
            // vertex hangs on its parent line's fork vertex.
            parent[i] = j > 0 ? node[li][j - 1]
                    : (l.parent() >= 0 && node[l.parent()] != null
                    ? node[l.parent()][l.fork()] : -1);
            if (parent[i] >= 0) children[parent[i]]++;
        }
        final double[] radius = new double[n];
        final double[] sum = new double[n];
        // Walking the nodes from last to first resolves every child before its parent only while
        // `segs` lists a parent line before its children. Node numbers follow that order, and a
        // child vertex is always numbered after its parent.
        for (int i = n - 1; i >= 0; i--) {
            // Parents come before their children, so walking backwards has
            // every child's flow summed before its parent is resolved.
            double r = children[i] == 0 ? tip : StrictMath.pow(sum[i], 1.0 / exponent);
            // Clamped to [tip, max], and the parent's sum uses the clamped value.
            r = Math.min(max, Math.max(tip, r));
            radius[i] = r;
            if (parent[i] >= 0) {
                // The edge length is the difference of root arcs, not the straight distance.
                final double edge = arc[i] - arc[parent[i]];
                // Along a single line each vertex has one child, so the root of its own power
                // grows the radius by `taper` per unit of root arc. Example: tip 0.3, taper 0.1
                // and pieces of length 1 give 0.3, 0.4, 0.5 toward the root.
                sum[parent[i]] += StrictMath.pow(r + taper * edge, exponent);
            }
        }
        final Flare.Resolved f = flare == null ? Flare.Resolved.NONE : flare;
        final double[] fin = new double[n];
        for (int i = 0; i < n; i++) {
            // The flare adds `radius·(1 − profile(rootArc/length))`. With a linear profile, radius
            // 1 and length 3, a vertex at root arc 1.5 gains 0.5.
            fin[i] = radius[i] + f.radius()
                    * (1.0 - f.profile().eval(arc[i] / f.length()));
        }
        final double[][] out = new double[segs.size()][];
        for (int s = 0; s < segs.size(); s++) {
            final int li = segs.get(s);
            final double[] r = new double[node[li].length];
            for (int j = 0; j < r.length; j++) r[j] = fin[node[li][j]];
            out[s] = r;
        }
        return out;
    }

    /**
     * The context's frame when its linear part is not the identity, otherwise
     * {@code null}.
     */
    static @Nullable Affine realizeFrame(ResolveContext c) {
        final Affine f = c.peekFrame();
        // Returns null both when there is no frame and when the linear part is the identity, such
        // as a pure translation.
        return f != null && !f.linearIsIdentity() ? c.frame() : null;
    }
}
