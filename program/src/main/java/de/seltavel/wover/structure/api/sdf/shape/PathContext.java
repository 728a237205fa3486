package de.seltavel.wover.structure.api.sdf.shape;

import de.seltavel.wunderlib.math.sdf.Affine;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/// Build-time placement state handed to {@link SdfPathGenerator#candidates}.
/// It carries the frame the path is built in and the conversions between
/// that frame and the working space the path is built in.
///
/// When the generator is not {@linkplain SdfPathGenerator#grounded grounded}
/// points read from the structure are carried back through the inverse
/// frame; when it is grounded, local points are carried forward through the
/// frame instead.
///
/// It also holds per-context memo state and the {@link #pinStart()} flag a
/// generator sets when its start sits on a socket.
public final class PathContext {
    private final ResolveContext node;
    private final ResolveContext own;
    /// The frame the path is built in. `null` means the path has no
    /// transform above it.
    @Nullable
    private final Affine frame;
    private final boolean grounded;
    /// Horizontal scale of the frame. A grounded path multiplies its lengths
    /// by this.
    private final double sh;
    /// Vertical scale of the frame.
    private final double sy;
    /// True when the frame mirrors the sampling plane.
    private final boolean mirrored;
    /// The default attachment target for this path.
    private final SdfAttach.T defaultT;
    /**
     * An identity map keyed by object identity. It is shared by every copy made with `with`, so
     * memo entries and the pin flag are seen by all of them.
     */
    private final Map<Object, Object> state;

    PathContext(final ResolveContext node, final ResolveContext own, @Nullable final Affine frame,
                final boolean grounded, final double sh, final double sy, final boolean mirrored,
                final SdfAttach.T defaultT) {
        this(node, own, frame, grounded, sh, sy, mirrored, defaultT, new IdentityHashMap<>());
    }

    private PathContext(final ResolveContext node, final ResolveContext own, @Nullable final Affine frame,
                        final boolean grounded, final double sh, final double sy, final boolean mirrored,
                        final SdfAttach.T defaultT, final Map<Object, Object> state) {
        this.defaultT = defaultT;
        this.state = state;
        this.node = node;
        this.own = own;
        this.frame = frame;
        this.grounded = grounded;
        this.sh = sh;
        this.sy = sy;
        this.mirrored = mirrored;
    }

    /// A copy with another own resolution context; the memo state is shared.
    public PathContext with(final ResolveContext own) { return new PathContext(node, own, frame, grounded, sh, sy, mirrored, defaultT, state); }

    /// Per-context memo storage for a generator.
    /// [PathContext#with] copies the object, not the map, so the state
    /// survives the copies.
    @SuppressWarnings("unchecked")
    public <T> T state(final Object key, final Supplier<T> make) {
        Object v = state.get(key);
        // A supplier that returns null stores null, which counts as absent, so it runs again on
        // the next call.
        if (v == null) {
            v = make.get();
            state.put(key, v);
        }
        return (T) v;
    }

    public ResolveContext node() { return node; }

    /// The generator's own resolution context.
    public ResolveContext ctx() { return own; }

    public boolean grounded() { return grounded; }

    @Nullable
    public Affine frame() { return frame; }

    /// Whether there is a non-identity frame above the path.
    public boolean framed() { return frame != null && !frame.isIdentity(); }

    /// Horizontal scale between the grounded build and the structure. What a path
    /// multiplies its lengths by.
    public double horizontalScale() { return sh; }

    /// Vertical scale of the frame.
    public double verticalScale() { return sy; }

    /// Whether the frame mirrors the sampling plane. See the field.
    public boolean mirrored() { return mirrored; }

    /**
     * A private sentinel key in the shared state map, so no generator key can collide with it.
     * Once set, it is never removed.
     */
    private static final Object PINNED = new Object();

    /// Pins the path's start. Called by a generator that decided its start
    /// is on a socket.
    public void pinStart() { state.put(PINNED, Boolean.TRUE); }

    public boolean pinnedStart() { return state.containsKey(PINNED); }

    /// The default attachment target for this path.
    public SdfAttach.T defaultT() { return defaultT; }

    /// Local sample frame -> grounded world, for a point that lives in the
    /// local frame. A copy of the point when the path is not grounded or has
    /// no frame.
    public double[] toWork(final double[] local) {
        // Only a grounded, non-identity frame moves the point. Every other case returns a clone,
        // so the caller may change the result without touching its input.
        if (!(grounded && frame != null && !frame.isIdentity())) return local.clone();
        return new double[]{
                frame.applyX(local[0], local[1], local[2]),
                frame.applyY(local[0], local[1], local[2]),
                frame.applyZ(local[0], local[1], local[2])
        };
    }

    /// Maps an authored heading through the frame when the path is grounded
    /// and framed; otherwise returns it unchanged.
    public double mapHeading(final double degrees) {
        // A path that is not grounded keeps the authored heading. Its points come back through the
        // inverse frame instead.
        return grounded && framed() ? mapHeading(frame, degrees) : degrees;
    }

    /// The position of a point, read from the generator's own context.
    public double[] point(final SdfPoint p, final String field, final double[] reference) { return point(p, own, field, reference); }

    /// [PathContext#point] with the parent context named: a literal resolves
    /// its position against the parent and field, anything else reads from
    /// the field's sub context.
    public double[] point(final SdfPoint p, final ResolveContext parent, final String field, final double[] reference) {
        // A literal resolves against the parent and field before it is mapped. Every other kind of
        // point reads from the field's sub context.
        if (p instanceof SdfPoint.At at) return toWork(at.position().resolve(parent, field));
        return point(p, parent.sub(field), reference);
    }

    /// [PathContext#point] with the reading context already taken.
    public double[] point(final SdfPoint p, final ResolveContext fc, final double[] reference) {
        if (p instanceof SdfPoint.At at) {
            // A literal resolves each coordinate as a constant.
            final Vec3 v = at.position();
            return toWork(new double[]{
                v.x().resolveConstant(fc.sub("x")),
                v.y().resolveConstant(fc.sub("y")),
                v.z().resolveConstant(fc.sub("z"))});
        }
        if (p instanceof SdfPoint.Socket sk) {
            // Called only for its check. Socket positions need the node's frame and throw when
            // there is none.
            knownFrame("a socket point");
            node.markPathSocket(sk.socket());
            return fromStructure(node.socketPosition(sk.socket()));
        }
        if (p instanceof SdfPoint.AnchorPoint an) {
            knownFrame("an anchor point");
            final List<NamedAnchor> l = node.anchors(an.anchor(), "path: ");
            if (l.isEmpty()) throw new SdfNoRoom("path: the anchor '" + an.anchor() + "' has no points");
            // A random pick marks the context before drawing, so the result is known to depend on
            // luck.
            if (an.pick() == SdfSocket.Pick.RANDOM) fc.markRandom();
            final NamedAnchor a = l.get(an.pick().index(l.size(), fc.salted("pick")));
            return fromStructure(new double[]{a.x(), a.y(), a.z()});
        }
        // Any other point resolves itself against this context.
        return ((SdfPoint.On) p).resolve(this, fc, reference);
    }

    /// Structure space -> build space, through the inverse frame. Unchanged
    /// for grounded paths and without a frame.
    public double[] fromStructure(final double[] s) {
        // Returns the same array, not a copy as `toStructure` does, so callers must not write into
        // it.
        if (grounded || frame == null || frame.isIdentity()) return s;
        // The inverse is recomputed and snapped on every call.
        final Affine inv = frame.inverse().snapExact();
        return new double[]{
                inv.applyX(s[0], s[1], s[2]),
                inv.applyY(s[0], s[1], s[2]),
                inv.applyZ(s[0], s[1], s[2])
        };
    }

    /// Build space -> structure space, through the frame. A copy for grounded
    /// paths and without a frame.
    double[] toStructure(final double[] w) {
        if (grounded || frame == null || frame.isIdentity()) return w.clone();
        return new double[]{
                frame.applyX(w[0], w[1], w[2]),
                frame.applyY(w[0], w[1], w[2]),
                frame.applyZ(w[0], w[1], w[2])
        };
    }

    /// The node's frame, or an error when the node has none.
    Affine knownFrame(final String what) {
        final Affine f = node.frame();
        if (f == null) throw new IllegalArgumentException(
                "path: " + what + " reads the ground and cannot be inside twist, bend or warp");
        return f;
    }

    /// Snaps a factor to six decimals when it lies within a relative 1e-9 of
    /// that value, so a genuinely tiny factor stays.
    public static double cleanFactor(final double s) {
        // For example, 0.7500000001 snaps to 0.75, since the difference 1e-10 is within 7.5e-10. A
        // factor of 1e-8 rounds to 0, but the difference 1e-8 exceeds 1e-17, so it stays.
        final double r = Math.rint(s * 1e6) / 1e6;
        return Math.abs(s - r) <= 1e-9 * Math.abs(s) ? r : s;
    }

    /// The horizontal scale of a frame: the square root of the absolute
    /// determinant of its horizontal part.
    public static double horizontalScale(final Affine frame) {
        // Uses the x-z block. A uniform scale of 2 gives det 4 and a result of 2. A mirror makes
        // the determinant negative, and the abs keeps the scale positive.
        return cleanFactor(Math.sqrt(Math.abs(frame.m00() * frame.m22() - frame.m02() * frame.m20())));
    }

    /// The heading an author wrote, carried through the frame's horizontal
    /// part. Near-whole results snap to whole degrees, -180 to 180.
    public static double mapHeading(final Affine frame, final double degrees) {
        // The mapped direction is the horizontal columns applied to the heading's unit vector.
        final double cx = Affine.cosDeg(degrees);
        final double sz = Affine.sinDeg(degrees);
        final double dx = frame.m00() * cx + frame.m02() * sz;
        final double dz = frame.m20() * cx + frame.m22() * sz;
        // The negated test also rejects a NaN length.
        if (!(Math.hypot(dx, dz) > 1e-9)) throw new IllegalArgumentException(
                "path: the heading is mapped to a vertical direction by the transforms above");
        final double h = StrictMath.toDegrees(StrictMath.atan2(dz, dx));
        final double whole = Math.rint(h);
        // atan2 gives -180 to 180. A result within 1e-9 of -180 becomes 180, so snapped results
        // lie in (-180, 180]. For example, 89.9999999999 becomes 90.
        return Math.abs(h - whole) <= 1e-9 ? whole == -180 ? 180 : whole : h;
    }

    /// Clears whole-turn sums and negative zeros so a mapped heading composes
    /// exactly with the grid (`-0.0` compares equal to `0.0`, fails `== 0.0`).
    public static double normalizeHeading(final double degrees) {
        // Java's % keeps the dividend's sign: -90 % 360 is -90, and adding 360 gives 270.
        double r = degrees % 360.0;
        if (r < 0) r += 360.0;
        // A tiny negative r such as -1e-17 plus 360 rounds to 360.0, and this brings it back to 0.
        if (r >= 360.0) r -= 360.0;
        return r + 0.0; // -0.0 -> 0.0
    }

    /// The unit vector a heading points along, exact on the cardinals
    /// (their components are exactly 0 and 1).
    public static double[] direction(final double degrees) {
        final double h = normalizeHeading(degrees);
        // Compared after normalizing, so 360 and -360 also hit the exact east vector.
        if (h == 0) return new double[]{1, 0};
        if (h == 90) return new double[]{0, 1};
        if (h == 180) return new double[]{-1, 0};
        if (h == 270) return new double[]{0, -1};
        // Headings off the cardinals use StrictMath for results that are the same on every
        // platform.
        final double a = StrictMath.toRadians(h);
        return new double[]{StrictMath.cos(a), StrictMath.sin(a)};
    }
}
