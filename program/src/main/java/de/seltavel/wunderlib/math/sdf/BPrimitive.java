package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/** An analytic primitive shape (sphere, box, cylinder, capsule, cones,
 *  torus, ellipsoid or half-space), centred on the local origin. */
public final class BPrimitive implements BNode {
    /**
     * Decoding fails through the constructor when the params list length differs from the kind's
     * count.
     */
    static final MapCodec<BPrimitive> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Kind.CODEC.fieldOf("kind").forGetter(n -> n.kind),
            Codec.INT.fieldOf("role").forGetter(n -> n.role),
            Scalar.CODEC.listOf().fieldOf("params").forGetter(n -> List.of(n.p))
    ).apply(i, (k, r, p) -> new BPrimitive(k, r, p.toArray(new Scalar[0]))));

    /** Param count and serialized name per primitive:
     *  <ul>
     *  <li>{@code sphere}: radius</li>
     *  <li>{@code box}: size x/y/z</li>
     *  <li>{@code round_box}: size x/y/z + round radius</li>
     *  <li>{@code cylinder}: radius + full height</li>
     *  <li>{@code capsule}: ax/ay/az + bx/by/bz + radius</li>
     *  <li>{@code round_cone}: bottom radius + top radius + height (a cone
     *      capped by spheres at both ends)</li>
     *  <li>{@code cone}: bottom radius + top radius + full height — a
     *      flat-topped frustum</li>
     *  <li>{@code torus}: major radius + tube (around the Y axis)</li>
     *  <li>{@code ellipsoid}: radius x/y/z</li>
     *  <li>{@code halfspace}: nx/ny/nz + offset</li>
     *  </ul> */
    public enum Kind implements StringRepresentable {
        /**
         * The second argument is the exact number of params the constructor demands for that kind.
         */
        SPHERE("sphere", 1), BOX("box", 3), ROUND_BOX("round_box", 4),
        CYLINDER("cylinder", 2), CAPSULE("capsule", 7), ROUND_CONE("round_cone", 3),
        CONE("cone", 3),
        TORUS("torus", 2), ELLIPSOID("ellipsoid", 3), HALFSPACE("halfspace", 4);

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        private final String name;
        private final int params;

        Kind(String name, int params) {
            this.name = name;
            this.params = params;
        }

        public int params() {
            return params;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    private final Kind kind;
    private final int role;
    /** Shape parameters; their number is fixed by the kind. */
    private final Scalar[] p;

    /**
     * The array is cloned, so later writes to the caller's array do not change this shape.
     */
    public BPrimitive(Kind kind, int role, Scalar... p) {
        if (p.length != kind.params) {
            throw new IllegalArgumentException(kind.name + " takes " + kind.params + " numbers");
        }
        this.kind = kind;
        this.role = role;
        this.p = p.clone();
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public String type() {
        return "primitive";
    }

    @Override
    public int leafCount() {
        return 1;
    }

    @Override
    public void eval(double x, double y, double z, SdfHit h) {
        double d;
        switch (kind) {
            // Distance from the origin minus the radius, e.g. point (3,4,0) with radius 2 gives 3.
            case SPHERE -> d = Math.sqrt(x * x + y * y + z * z) - p[0].at(h);
            case BOX -> {
                // Params are full edge lengths, hence the halving; size 4 at x=3 gives bx=1.
                double bx = Math.abs(x) - p[0].at(h) * 0.5;
                double by = Math.abs(y) - p[1].at(h) * 0.5;
                double bz = Math.abs(z) - p[2].at(h) * 0.5;
                double ax = Math.max(bx, 0), ay = Math.max(by, 0), az = Math.max(bz, 0);
                // Outside, only the positive overshoots count; inside, the least negative one
                // gives the (non-positive) depth.
                d = Math.sqrt(ax * ax + ay * ay + az * az)
                        + Math.min(Math.max(bx, Math.max(by, bz)), 0);
            }
            case ROUND_BOX -> {
                double r = p[3].at(h);
                // The core box shrinks by r per side and is clamped at zero, so an oversized r
                // leaves a sphere-like core rather than a negative extent.
                double bx = Math.abs(x) - Math.max(p[0].at(h) * 0.5 - r, 0);
                double by = Math.abs(y) - Math.max(p[1].at(h) * 0.5 - r, 0);
                double bz = Math.abs(z) - Math.max(p[2].at(h) * 0.5 - r, 0);
                double ax = Math.max(bx, 0), ay = Math.max(by, 0), az = Math.max(bz, 0);
                d = Math.sqrt(ax * ax + ay * ay + az * az)
                        + Math.min(Math.max(bx, Math.max(by, bz)), 0) - r;
            }
            case CYLINDER -> {
                // p[1] is the full height, so it is halved like the box sizes.
                double dr = Math.sqrt(x * x + z * z) - p[0].at(h);
                double dy = Math.abs(y) - p[1].at(h) * 0.5;
                double ax = Math.max(dr, 0), ay = Math.max(dy, 0);
                d = Math.min(Math.max(dr, dy), 0) + Math.sqrt(ax * ax + ay * ay);
            }
            case CAPSULE -> {
                double bax = p[3].at(h) - p[0].at(h);
                double bay = p[4].at(h) - p[1].at(h);
                double baz = p[5].at(h) - p[2].at(h);
                double pax = x - p[0].at(h);
                double pay = y - p[1].at(h);
                double paz = z - p[2].at(h);
                double bb = bax * bax + bay * bay + baz * baz;
                // t is the point's projection onto the segment a→b, clamped to [0,1]; coincident
                // endpoints give t=0, a sphere around a.
                double t = bb > 0 ? (pax * bax + pay * bay + paz * baz) / bb : 0;
                t = t < 0 ? 0 : Math.min(t, 1);
                double qx = pax - bax * t;
                double qy = pay - bay * t;
                double qz = paz - baz * t;
                d = Math.sqrt(qx * qx + qy * qy + qz * qz) - p[6].at(h);
            }
            case ROUND_CONE -> {
                // A cone capped by spheres at both ends, as one analytic
                // distance.
                double r1 = p[0].at(h);
                double r2 = p[1].at(h);
                double ht = p[2].at(h);
                // Unlike the other kinds this one is not centred: the bottom sphere sits at the
                // origin and the top one at y=ht.
                double b = (r1 - r2) / ht;
                // Clamped at zero so a slope steeper than 1 does not produce NaN.
                double a = Math.sqrt(Math.max(0.0, 1.0 - b * b));
                double qx = Math.sqrt(x * x + z * z);
                double k = qx * -b + y * a;
                // k < 0 means the bottom sphere is nearest, k > a*ht the top sphere, otherwise the
                // slanted side.
                if (k < 0) {
                    d = Math.sqrt(qx * qx + y * y) - r1;
                } else if (k > a * ht) {
                    d = Math.sqrt(qx * qx + (y - ht) * (y - ht)) - r2;
                } else {
                    d = qx * a + y * b - r1;
                }
            }
            case CONE -> {
                // Signed distance to a frustum: radius a at the bottom,
                // radius b at the top, full height along Y.
                double r1 = p[0].at(h);
                double r2 = p[1].at(h);
                // Centred on the origin: bottom cap at -hh, top cap at +hh.
                double hh = p[2].at(h) * 0.5;
                double qx = Math.sqrt(x * x + z * z);
                double k1x = r2, k1y = hh;
                double k2x = r2 - r1, k2y = 2.0 * hh;
                // Radial overshoot past the rim of the nearer cap, paired with the vertical
                // overshoot past the caps.
                double cax = qx - Math.min(qx, y < 0 ? r1 : r2);
                double cay = Math.abs(y) - hh;
                double kk = k2x * k2x + k2y * k2y;
                // t projects onto the side edge from the top rim (r2,hh) to the bottom rim
                // (r1,-hh).
                double t = ((k1x - qx) * k2x + (k1y - y) * k2y) / kk;
                t = t < 0 ? 0 : Math.min(t, 1);
                double cbx = qx - k1x + k2x * t;
                double cby = y - k1y + k2y * t;
                // Negative only when the point is inside the caps' slab and inside the slanted
                // wall.
                double s = (cbx < 0 && cay < 0) ? -1 : 1;
                d = s * Math.sqrt(Math.min(cax * cax + cay * cay, cbx * cbx + cby * cby));
            }
            case TORUS -> {
                // Distance from the ring of the given major radius in the XZ plane, minus the
                // tube.
                double qr = Math.sqrt(x * x + z * z) - p[0].at(h);
                d = Math.sqrt(qr * qr + y * y) - p[1].at(h);
            }
            case ELLIPSOID -> {
                // Approximate ellipsoid distance; exact only on the surface.
                double rx = p[0].at(h);
                double ry = p[1].at(h);
                double rz = p[2].at(h);
                // k0 is 1 on the surface; k1 is zero only at the centre, where minus the smallest
                // radius is returned.
                double ax = x / rx, ay = y / ry, az = z / rz;
                double k0 = Math.sqrt(ax * ax + ay * ay + az * az);
                double bx = ax / rx, by = ay / ry, bz = az / rz;
                double k1 = Math.sqrt(bx * bx + by * by + bz * bz);
                d = k1 == 0 ? -Math.min(rx, Math.min(ry, rz)) : k0 * (k0 - 1.0) / k1;
            }
            // Halfspace: n·p minus the offset, positive on the side the normal points to; a true
            // distance only for a unit normal.
            default -> d = p[0].at(h) * x + p[1].at(h) * y + p[2].at(h) * z - p[3].at(h);
        }
        // Every field of the hit is overwritten, so nothing from an earlier evaluation carries
        // over.
        h.d = d;
        h.role = role;
        h.instance = 0;
        h.index = -1;
        h.lx = x;
        h.ly = y;
        h.lz = z;
        h.depth = 0;
        h.pathT = 0;
        h.axis = 1;
        h.resetSemantics();
    }

    @Override
    public BNode rounded(double r) {
        // Each kind decides how much rounding it can take: a box at most
        // half its smallest size; kinds without a rule stay unchanged.
        switch (kind) {
            case BOX -> {
                // Uses each size's minimum, so the rounding fits wherever a noise field is
                // smallest; sizes 4, 6, 8 with r=3 give e=2.
                double e = Math.min(r, Math.min(p[0].min(), Math.min(p[1].min(), p[2].min())) * 0.5);
                if (e > 0) {
                    // The full sizes are kept, since ROUND_BOX rounds inward and the outer extent
                    // stays the same.
                    return new BPrimitive(Kind.ROUND_BOX, role, p[0], p[1], p[2], new Scalar.Const(e));
                }
            }
            case ROUND_BOX -> {
                // An already rounded box only grows its rounding.
                double e = Math.min(r, Math.min(p[0].min(), Math.min(p[1].min(), p[2].min())) * 0.5);
                // A smaller or equal rounding leaves the existing one in place.
                if (e > p[3].min()) {
                    return new BPrimitive(Kind.ROUND_BOX, role, p[0], p[1], p[2], new Scalar.Const(e));
                }
            }
            case CYLINDER -> {
                // Radius shrinks by e and height by 2e, then the offset adds e back; radius 3,
                // height 10, r=1 becomes radius 2, height 8, offset 1.
                double e = Math.min(r, Math.min(p[0].min(), p[1].min() * 0.5));
                if (e > 0) {
                    return new BOffset(new BPrimitive(Kind.CYLINDER, role, p[0].plus(-e), p[1].plus(-2 * e)), new Scalar.Const(e));
                }
            }
            case CONE -> {
                // Shrink the frustum along its slanted walls and height, then
                // offset it by r. Fails when the radius is too large for the cone.
                double r1 = constant(p[0]);
                double r2 = constant(p[1]);
                double h = constant(p[2]);
                double dr = r2 - r1;
                // For r1=4, r2=2, h=8, r=1: wall≈1.031, n1≈2.72, n2≈1.22, inner height 6.
                double wall = r * Math.sqrt(h * h + dr * dr) / h;
                double n1 = r1 + dr * r / h - wall;
                double n2 = r1 + dr * (h - r) / h - wall;
                if (n1 < 0 || n2 < 0 || h - 2 * r < 0) {
                    throw new IllegalArgumentException("round: the radius " + r
                            + " is too large for this cone (radius " + r1 + ", top radius "
                            + r2 + ", height " + h + "); a pointed cone cannot be rounded, use round_cone");
                }
                return new BOffset(new BPrimitive(Kind.CONE, role,
                        new Scalar.Const(n1), new Scalar.Const(n2), new Scalar.Const(h - 2 * r)),
                        new Scalar.Const(r));
            }
            case ELLIPSOID -> {
                // Rounding may not exceed the sharpest curvature radius
                // (smallest radius squared over the largest).
                double lo = Math.min(p[0].min(), Math.min(p[1].min(), p[2].min()));
                double hi = Math.max(p[0].max(), Math.max(p[1].max(), p[2].max()));
                // Radii 2, 4, 4 allow r up to 4/4=1; a passing ellipsoid is returned unchanged.
                if (r > lo * lo / hi) {
                    throw new IllegalArgumentException("round: the radius " + r
                            + " is larger than the sharpest curvature radius of the ellipsoid ("
                            + (lo * lo / hi) + ")");
                }
            }
            default -> {} // other kinds stay unchanged
        }
        return this;
    }

    /**
     * Only constant dimensions are accepted because the cone rounding computes exact numbers.
     */
    private static double constant(Scalar s) {
        if (s instanceof Scalar.Const c) {
            return c.value();
        }
        throw new IllegalArgumentException("round: a cone with a noise field in its dimensions cannot be rounded");
    }

    @Override
    public Aabb bounds(double m) {
        switch (kind) {
            case SPHERE -> {
                // Every bound uses each param's maximum plus the margin.
                double r = p[0].max() + m;
                return Aabb.centered(r, r, r);
            }
            case BOX, ROUND_BOX ->
                    // Params are full sizes; rounding only removes material.
                    { return Aabb.centered(p[0].max() * 0.5 + m, p[1].max() * 0.5 + m, p[2].max() * 0.5 + m); }
            case CYLINDER -> {
                double r = p[0].max() + m;
                return Aabb.centered(r, p[1].max() * 0.5 + m, r);
            }
            case CAPSULE -> {
                // The axis spans the box, the radius in all directions.
                double r = p[6].max() + m;
                return new Aabb(
                        Math.min(p[0].min(), p[3].min()) - r,
                        Math.min(p[1].min(), p[4].min()) - r,
                        Math.min(p[2].min(), p[5].min()) - r,
                        Math.max(p[0].max(), p[3].max()) + r,
                        Math.max(p[1].max(), p[4].max()) + r,
                        Math.max(p[2].max(), p[5].max()) + r);
            }
            case ROUND_CONE -> {
                // The larger of the two end radii covers the sides.
                double r = Math.max(p[0].max(), p[1].max()) + m;
                // The bottom sphere sits at the origin, so Y spans from -r1 to ht + r2.
                return new Aabb(-r, -p[0].max() - m, -r, r, p[2].max() + p[1].max() + m, r);
            }
            case CONE -> {
                // Bottom radius a, top radius b: the frustum fits
                // in the larger of the two.
                double r = Math.max(p[0].max(), p[1].max()) + m;
                return Aabb.centered(r, p[2].max() * 0.5 + m, r);
            }
            case TORUS -> {
                // Major radius around Y, tube as margin.
                double r = p[0].max() + p[1].max() + m;
                return Aabb.centered(r, p[1].max() + m, r);
            }
            case ELLIPSOID -> {
                // p[0..2] are radii; the margin is scaled relative to the smallest one.
                double rmin = Math.min(p[0].min(), Math.min(p[1].min(), p[2].min()));
                // The margin is scaled by the smallest radius; radii 2 and 4 with margin 1 give
                // f=1.5, half-extents 3 and 6.
                double f = 1.0 + m / rmin;
                return Aabb.centered(p[0].max() * f, p[1].max() * f, p[2].max() * f);
            }
            default -> {
                // An axis-aligned normal bounds one side of the box;
                // any other normal is unbounded.
                var nx = p[0].min();
                var ny = p[1].min();
                var nz = p[2].min();
                double lim = p[3].max() + m;
                double inf = Double.POSITIVE_INFINITY;
                if (nx == 1.0) {
                    return new Aabb(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, lim, inf, inf);
                }
                if (nx == -1.0) {
                    return new Aabb(-lim, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, inf, inf, inf);
                }
                if (ny == 1.0) {
                    return new Aabb(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, inf, lim, inf);
                }
                if (ny == -1.0) {
                    return new Aabb(Double.NEGATIVE_INFINITY, -lim, Double.NEGATIVE_INFINITY, inf, inf, inf);
                }
                if (nz == 1.0) {
                    return new Aabb(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, inf, inf, lim);
                }
                if (nz == -1.0) {
                    return new Aabb(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, -lim, inf, inf, inf);
                }
                return Aabb.INFINITE;
            }
        }
    }

    @Override
    public @Nullable BNode cull(Aabb box, double margin) {
        // The whole leaf is dropped when its margin-grown bounds miss the area.
        return bounds(margin).intersects(box) ? this : null;
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        // A leaf survives only if its own role is requested.
        return roles.contains(role) ? this : null;
    }
}
