package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * Above the cutting plane the child is kept as it is.
 *
 * <p>Below the plane, the child's section on the plane grows down as a foot. Where a ground is
 * known, the foot reaches down to it, with a radius that follows a {@link Profile} over the height
 * above the ground and sinks into it. Elsewhere a shell of constant radius is kept under the cut,
 * as thick as the {@linkplain Taper taper} allows.
 */
public final class BFoot implements BNode {
    /**
     * Slack that keeps the cutting plane itself on the top side.
     */
    private static final double CUT_EPSILON = 1.0e-6;

    /**
     * When set, {@link #cull} keeps the whole child for both sides instead of splitting it at the
     * plane.
     */
    private static final ThreadLocal<Boolean> REFERENCE_CULL = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Sets the flag for the calling thread only, and it stays set until changed.
     */
    public static void referenceCull(boolean reference) {
        REFERENCE_CULL.set(reference);
    }

    /**
     * An empty shape, handed to whichever side has nothing left.
     */
    private static final BNode NOTHING = new BGroup(List.of(), 0.0);

    /**
     * section is written only when it is a different node from child. A missing field decodes to
     * child itself, which keeps the identity checks in leafCount, cull and restrict true.
     */
    static final MapCodec<BFoot> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            BNode.CODEC.optionalFieldOf("section").forGetter(n ->
                    n.section == n.child ? Optional.empty() : Optional.of(n.section)),
            Codec.DOUBLE.fieldOf("cut_y").forGetter(n -> n.cutY),
            Codec.DOUBLE.optionalFieldOf("r0", 0.0).forGetter(n -> n.r0),
            Codec.DOUBLE.optionalFieldOf("spread", 0.0).forGetter(n -> n.spread),
            Codec.DOUBLE.optionalFieldOf("length", 6.0).forGetter(n -> n.length),
            Profile.CODEC.optionalFieldOf("profile", Profile.LINEAR).forGetter(n -> n.profile),
            Codec.DOUBLE.optionalFieldOf("noise_amplitude", 0.0).forGetter(n -> n.noiseAmp),
            NoiseSource.CODEC.optionalFieldOf("noise").forGetter(n -> Optional.ofNullable(n.noise)),
            Codec.DOUBLE.optionalFieldOf("sink", 1.0).forGetter(n -> n.sink),
            Codec.DOUBLE.optionalFieldOf("max_depth", 24.0).forGetter(n -> n.maxDepth),
            Taper.CODEC.optionalFieldOf("taper", Taper.DEFAULT).forGetter(n -> n.taper),
            Codec.intRange(0, 255).optionalFieldOf("ground", 0).forGetter(n -> n.ground)
    ).apply(i, (child, section, cut, r0, spread, length, profile, na, noise, sink, maxDepth, taper,
                ground) ->
            new BFoot(child, section.orElse(child), cut, r0, spread, length, profile, na,
                    noise.orElse(null), sink, maxDepth, taper, ground)));

    private final BNode child;
    /**
     * What the shape looks like on the cutting plane. Normally {@link #child} itself; after a
     * {@link #cull} only the part near the plane is kept here.
     */
    private final BNode section;
    private final double cutY;
    private final double r0;
    private final double spread;
    private final double length;
    private final Profile profile;
    private final double noiseAmp;
    private final @Nullable NoiseSource noise;
    private final double sink;
    private final double maxDepth;
    private final Taper taper;
    private final int ground;
    /**
     * The widest radius the foot can grow to, by which the section is padded in {@link #bounds}
     * and {@link #cull}.
     */
    private final double rMax;
    /**
     * How far below the plane the foot can reach: the deeper of {@code max_depth} plus the sink and
     * the taper's depth, plus one block.
     */
    private final double down;
    /**
     * Bounds of the section where the plane cuts it, computed once on first use.
     */
    private volatile Aabb sectionBox;

    public BFoot(BNode child, double cutY, double r0, double spread, double length,
                 Profile profile, double noiseAmp, @Nullable NoiseSource noise, double sink,
                 double maxDepth, Taper taper) {
        this(child, cutY, r0, spread, length, profile, noiseAmp, noise, sink, maxDepth, taper, 0);
    }

    public BFoot(BNode child, double cutY, double r0, double spread, double length,
                 Profile profile, double noiseAmp, @Nullable NoiseSource noise, double sink,
                 double maxDepth, Taper taper, int ground) {
        this(child, child, cutY, r0, spread, length, profile, noiseAmp, noise, sink, maxDepth, taper,
                ground);
    }

    public BFoot(BNode child, BNode section, double cutY, double r0, double spread, double length,
                 Profile profile, double noiseAmp, @Nullable NoiseSource noise, double sink,
                 double maxDepth, Taper taper, int ground) {
        if (ground < 0) {
            throw new IllegalArgumentException("foot: the ground index must not be negative");
        }
        // Written as a negated test so NaN is rejected too.
        if (!(length > 0)) {
            throw new IllegalArgumentException("foot: length must be positive");
        }
        // maxDepth must also be positive.
        if (r0 < 0 || spread < 0 || sink < 0 || !(maxDepth > 0)) {
            throw new IllegalArgumentException("foot: r0, spread and sink must not be negative");
        }
        this.child = child;
        this.section = section;
        this.cutY = cutY;
        this.r0 = r0;
        this.spread = spread;
        this.length = length;
        this.profile = profile;
        // Without noise the amplitude is forced to 0, so rMax is not padded for noise that never
        // applies.
        this.noiseAmp = noise == null ? 0.0 : Math.abs(noiseAmp);
        this.noise = noise;
        this.sink = sink;
        this.maxDepth = maxDepth;
        this.taper = taper;
        this.ground = ground;
        // Example: r0=2, spread=3, noise amplitude 1 gives rMax=6.
        this.rMax = r0 + spread + this.noiseAmp;
        // Example: max_depth 24, sink 1, taper depth 10 gives down=26.
        this.down = Math.max(maxDepth + sink, taper.depth()) + 1.0;
    }

    /**
     * Which ground of the {@link SdfContext} this node reads its height from.
     */
    public int groundIndex() {
        return ground;
    }

    @Override
    public String type() {
        return "foot";
    }

    @Override
    public int leafCount() {
        // section is counted apart only when it is a separate node.
        return section == child ? child.leafCount() : child.leafCount() + section.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        double reach = out.ctx.reach();
        double dy = y - cutY;
        // Each side is only evaluated on its own half of the plane or within reach of it.
        boolean wantTop = dy >= 0 || -dy <= reach;
        boolean wantFoot = dy <= 0 || dy <= reach;
        if (!wantTop && !wantFoot) {
            out.setFar();
            return;
        }

        boolean reference = out.isReference();
        // The section is sampled with a reach widened by the foot's radius.
        SdfHit wide = out.withReach(reference ? rMax + 1.0 : reach + rMax + 1);

        // In reference mode both scratch hits come from wide. The two releases below must match
        // these two acquires on the same parents.
        SdfHit top = reference ? wide.acquire() : out.acquire();
        SdfHit foot = wide.acquire();
        double dTop = 1.0e30;
        double dFoot = 1.0e30;
        if (wantTop) {
            child.eval(x, y, z, top);
            // Clips the child to the upper half. On the plane dy=0 gives -CUT_EPSILON, so plane
            // points count as inside the top side.
            dTop = Math.max(top.d, -dy - CUT_EPSILON);
        }
        if (wantFoot) {
            // The section is always read on the plane, at the same x and z.
            section.eval(x, cutY, z, foot);
            dFoot = footDistance(foot.d, y, dy, out);
        }

        // Ties go to the top side. This picks whose hit data is kept; the distance below is always
        // the minimum.
        if (reference ? dTop <= dFoot : wantTop && (!wantFoot || dTop <= dFoot)) {
            out.copyResult(top);
        } else {
            out.copyResult(foot);
        }
        // The distance is always the minimum of both sides.
        out.d = Math.min(dTop, dFoot);

        wide.release();
        (reference ? wide : out).release();
    }

    private double footDistance(double s, double y, double dy, SdfHit at) {
        double n = noise == null ? 0.0 : noise.sample(at.wx, at.wy, at.wz);
        SdfContext.Ground table = at.ctx.ground(ground);
        // A missing ground or a ceiling falls through to the constant-radius shell.
        DoubleBinaryOperator ground = table != null && !table.ceiling() ? table.height() : null;
        if (ground != null) {
            // Within max_depth of the ground the radius follows the profile over the height above
            // the ground, and the foot sinks into the ground.
            double base = at.wy - y;
            double g = ground.applyAsDouble(at.wx, at.wz);
            // base + cutY is the plane's world height. Example: plane at 10, ground at 0,
            // max_depth 24 uses the profile.
            if (base + cutY - g <= maxDepth) {
                double h = at.wy - g;
                // Example: 3 blocks above the ground with length 6 gives t=0.5. t is clamped, so
                // it is 0 below the ground and 1 from length upward.
                double t = Math.clamp(h / length, 0.0, 1.0);
                double r = r0 + spread * (1.0 - profile.eval(t)) + noiseAmp * n;
                // Inside only where all three hold: within radius r, above the ground lowered by
                // sink, and at or below the plane.
                return Math.max(Math.max(s - r, g - sink - at.wy), dy);
            }
        }
        double r = r0 + noiseAmp * n;
        double inward = r - s;
        // No usable ground: a shell of constant radius under the cut, as thick as the taper allows.
        int thick = inward <= 0.0 ? 0 : taper.thickness(inward + 1.0, n);
        // The shell ends thick blocks under the plane.
        return Math.max(Math.max(s - r, cutY - thick - y), dy);
    }

    /**
     * The bounds of the section where the plane cuts it, found once.
     */
    private Aabb sectionBounds() {
        // The value is cached without a lock, so concurrent first calls may each compute it.
        Aabb s = sectionBox;
        if (s == null) {
            Aabb cb = section.bounds(0.0);
            Aabb result = Aabb.EMPTY;
            // An infinite section cannot be cut to a slab on the plane and is used whole unless
            // empty.
            if (cb.isFinite()) {
                // Only the part of the section on the plane matters.
                BNode near = section.cull(new Aabb(
                        cb.minX(), cutY, cb.minZ(), cb.maxX(), cutY, cb.maxZ()), 0.0);
                if (near != null) result = near.bounds(0.0);
            } else if (!cb.isEmpty()) {
                result = cb;
            }
            s = result;
            sectionBox = result;
        }
        return s;
    }

    @Override
    public Aabb bounds(double margin) {
        Aabb cb = child.bounds(margin);
        Aabb s = sectionBounds();
        // Nothing of the section touches the plane, so there is no foot to add.
        if (s.isEmpty()) return cb;

        // Under the plane the foot spreads the section by up to rMax and reaches down by {@link #down}.
        double m = rMax + margin;
        return cb.union(new Aabb(
                s.minX() - m, cutY - down - margin, s.minZ() - m,
                s.maxX() + m, cutY + margin, s.maxZ() + m));
    }

    @Override
    public @Nullable BNode cull(Aabb area, double margin) {
        // Areas outside the padded bounds keep nothing.
        if (!bounds(margin).intersects(area)) return null;
        // The part of the plane the foot can spread from into the area.
        double m = rMax + margin;
        Aabb plane = new Aabb(
                area.minX() - m, cutY, area.minZ() - m,
                area.maxX() + m, cutY, area.maxZ() + m);
        // Reference mode keeps one whole child, so section stays identical to child in the rebuilt
        // node.
        if (REFERENCE_CULL.get() && section == child) {
            BNode c = child.cull(area.union(plane), margin + rMax + 1);
            return c == null ? null : new BFoot(c, cutY, r0, spread, length, profile, noiseAmp,
                    noise, sink, maxDepth, taper, ground);
        }
        // A side is dropped once the area lies clearly on the other side of the plane.
        boolean above = area.minY() - cutY > margin + 2e-6;
        boolean below = cutY - area.maxY() > margin + 2e-6;
        BNode top = below ? null : child.cull(area, margin);
        BNode cut = above ? null : section.cull(plane, margin + rMax + 1);
        if (top == null && cut == null) return null;
        // A dropped side becomes NOTHING. section then differs from child, so the codec writes
        // both and leafCount counts both.
        return new BFoot(top == null ? NOTHING : top, cut == null ? NOTHING : cut, cutY, r0, spread,
                length, profile, noiseAmp, noise, sink, maxDepth, taper, ground);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        BNode c = child.restrict(roles);
        // When section is child it is restricted once and shared, keeping the identity.
        BNode s = section == child ? c : section.restrict(roles);
        if (c == null && s == null) return null;
        return new BFoot(c == null ? NOTHING : c, s == null ? NOTHING : s, cutY, r0, spread, length,
                profile, noiseAmp, noise, sink, maxDepth, taper, ground);
    }
}
