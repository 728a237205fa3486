package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A path made of tapered capsules: one {@link #STRIDE}-number segment record per piece, running between two
 * endpoints with their own radii.
 *
 * <ul>
 * <li>Equal radii give a capsule.</li>
 * <li>Differing radii give a cone frustum between two spherical caps; segments whose radius difference exceeds
 * their length collapse to the larger end sphere.</li>
 * </ul>
 *
 * <p>When the thinner end is below {@link #CORE_RADIUS} the segment is also unioned with a cube core (the
 * Chebyshev distance to the segment's axis, see {@link #core}) so a thin connection still fills whole cells.</p>
 *
 * <p>Data layout: records of {@link #STRIDE} doubles -
 * {@code ax,ay,az,ra,bx,by,bz,rb,t0,t1}, the two endpoints with their radii and the path range the
 * segment covers. {@link #MAP} stores the doubles directly.</p>
 */
public final class BPath implements BNode {
    /** Doubles per segment record: {@code ax,ay,az,ra,bx,by,bz,rb,t0,t1}. */
    public static final int STRIDE = 10;

    /** Below this many segments {@code eval} loops linearly; from here on a lazily built 3D grid is used. */
    private static final int GRID_MIN_SEGMENTS = 24;

    /** The grid's cells grow until their number fits below this limit. */
    private static final int GRID_MAX_CELLS = 256 * 1024;

    /** {@code sqrt(0.75)}: half the body diagonal of a unit cube; thinner segments get the cube core. */
    public static final double CORE_RADIUS = Math.sqrt(0.75);

    /** Half a block plus a hair: the half size of the cube core. */
    public static final double CORE_HALF = 0.500001;

    /**
     * Segments are stored as one flat list of doubles; its length must be a multiple of STRIDE or
     * the constructor throws. k defaults to 0 and ratio to 1.
     */
    static final MapCodec<BPath> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("role").forGetter(p -> p.role),
            Codec.DOUBLE.optionalFieldOf("k", 0.0).forGetter(p -> p.k),
            Codec.DOUBLE.optionalFieldOf("ratio", 1.0).forGetter(p -> p.ratio),
            Codec.DOUBLE.listOf().fieldOf("segments").forGetter(p -> {
                List<Double> l = new ArrayList<>(p.data.length);
                for (double v : p.data) l.add(v);
                return l;
            })
    ).apply(i, (role, k, ratio, list) -> {
        double[] d = new double[list.size()];
        for (int n = 0; n < d.length; n++) d[n] = list.get(n);
        return new BPath(role, k, ratio, d);
    }));

    private final int role;
    private final double k;
    /** The section ratio: {@code 1} is a round section, {@code 0.1}..{@code 10} an elliptical one stretched along
     * the segment's up axis. */
    private final double ratio;
    private final double[] data;
    private final int count;

    private final double[] ux;
    private final double[] uy;
    private final double[] uz;
    private final double[] sx;
    private final double[] sy;
    private final double[] sz;
    private final double[] vx;
    private final double[] vy;
    private final double[] vz;
    private final double[] len;
    private final double[] slope;
    private final double[] cone;
    private final boolean[] thin;
    private final int[] axis;
    private final double[] box;
    private final double scale;
    /** Factor applied to reach and margins so that bounds stay conservative for a non-round section. */
    private final double reachScale;

    /** Union of all segment boxes, or {@link Aabb#EMPTY} for an empty path. */
    private final Aabb total;

    /**
     * Cached for one reach value; a query with a different reach builds and stores a new grid.
     * Each Grid is fully built before the volatile write, so a reader sees either the old or the
     * new one.
     */
    private volatile Grid grid;

    public BPath(int role, double k, double ratio, double[] data) {
        if (data.length % STRIDE != 0)
            throw new IllegalArgumentException("path: the segments need " + STRIDE + " numbers each");
        // Written as a negated range so that NaN is rejected too.
        if (!(ratio >= 0.1 && ratio <= 10.0))
            throw new IllegalArgumentException("path: the section ratio must be between 0.1 and 10");
        this.role = role;
        this.k = k;
        this.ratio = ratio;
        // Copied so that later changes to the caller's array do not reach this path.
        this.data = data.clone();
        this.count = data.length / STRIDE;
        // Example: ratio 2 gives scale 1 and reachScale 2; ratio 0.5 gives scale 0.5 and
        // reachScale 2.
        this.scale = Math.min(1.0, ratio);
        this.reachScale = ratio == 1.0 ? 1.0 : Math.max(ratio, 1.0 / ratio);
        this.ux = new double[count];
        this.uy = new double[count];
        this.uz = new double[count];
        this.sx = new double[count];
        this.sy = new double[count];
        this.sz = new double[count];
        this.vx = new double[count];
        this.vy = new double[count];
        this.vz = new double[count];
        this.len = new double[count];
        this.slope = new double[count];
        this.cone = new double[count];
        this.axis = new int[count];
        this.thin = new boolean[count];
        this.box = new double[count * 6];
        double wide = Math.max(1.0, ratio);
        double mnx = Double.POSITIVE_INFINITY;
        double mny = Double.POSITIVE_INFINITY;
        double mnz = Double.POSITIVE_INFINITY;
        double mxx = Double.NEGATIVE_INFINITY;
        double mxy = Double.NEGATIVE_INFINITY;
        double mxz = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            int o = i * STRIDE;
            double ax = data[o];
            double ay = data[o + 1];
            double az = data[o + 2];
            double ra = data[o + 3];
            double bx = data[o + 4];
            double by = data[o + 5];
            double bz = data[o + 6];
            double rb = data[o + 7];
            // Negated test so that NaN radii are rejected as well.
            if (!(ra > 0.0) || !(rb > 0.0))
                throw new IllegalArgumentException("path: a radius is not positive");
            double dx = bx - ax;
            double dy = by - ay;
            double dz = bz - az;
            double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            len[i] = l;
            // A zero-length segment gets +y as its direction so the local frame is still defined.
            if (l > 1.0e-9) {
                ux[i] = dx / l;
                uy[i] = dy / l;
                uz[i] = dz / l;
            } else {
                ux[i] = 0.0;
                uy[i] = 1.0;
                uz[i] = 0.0;
            }
            // Local frame: s is the horizontal vector perpendicular to u (x if u is vertical), v = u x s.
            double hx = uz[i];
            double hz = -ux[i];
            double hl = Math.sqrt(hx * hx + hz * hz);
            // A vertical u leaves no horizontal perpendicular, so s falls back to +x.
            if (hl < 1.0e-6) {
                hx = 1.0;
                hz = 0.0;
                hl = 1.0;
            }
            sx[i] = hx / hl;
            sy[i] = 0.0;
            sz[i] = hz / hl;
            vx[i] = uy[i] * sz[i] - uz[i] * sy[i];
            vy[i] = uz[i] * sx[i] - ux[i] * sz[i];
            vz[i] = ux[i] * sy[i] - uy[i] * sx[i];
            double ax0 = Math.abs(ux[i]);
            double ay0 = Math.abs(uy[i]);
            double az0 = Math.abs(uz[i]);
            // Dominant component of u, 0=x, 1=y, 2=z; ties go to y, then x.
            axis[i] = (ay0 >= ax0 && ay0 >= az0) ? 1 : (ax0 >= az0 ? 0 : 2);
            // A cone side exists only when the length exceeds the radius difference. Example:
            // ra=3, rb=1, l=4 gives slope 0.5 and cone sqrt(0.75). Otherwise slope is NaN, which
            // segment() takes as the single larger end sphere.
            if (l > Math.abs(ra - rb) + 1.0e-9) {
                double b = (ra - rb) / l;
                slope[i] = b;
                cone[i] = Math.sqrt(Math.max(0.0, 1.0 - b * b));
            } else {
                slope[i] = Double.NaN;
            }
            thin[i] = Math.min(ra, rb) < CORE_RADIUS;
            // Thin segments also carry the cube core, so their box reaches at least its half size.
            double r = thin[i] ? Math.max(Math.max(ra, rb) * wide, CORE_HALF) : Math.max(ra, rb) * wide;
            box[i * 6] = Math.min(ax, bx) - r;
            box[i * 6 + 1] = Math.min(ay, by) - r;
            box[i * 6 + 2] = Math.min(az, bz) - r;
            box[i * 6 + 3] = Math.max(ax, bx) + r;
            box[i * 6 + 4] = Math.max(ay, by) + r;
            box[i * 6 + 5] = Math.max(az, bz) + r;
            mnx = Math.min(mnx, box[i * 6]);
            mny = Math.min(mny, box[i * 6 + 1]);
            mnz = Math.min(mnz, box[i * 6 + 2]);
            mxx = Math.max(mxx, box[i * 6 + 3]);
            mxy = Math.max(mxy, box[i * 6 + 4]);
            mxz = Math.max(mxz, box[i * 6 + 5]);
        }
        // With no segments the bounds would stay infinite, so EMPTY is used.
        this.total = count == 0 ? Aabb.EMPTY : new Aabb(mnx, mny, mnz, mxx, mxy, mxz);
    }

    public int segmentCount() {
        return count;
    }

    public double[] segments() {
        return data.clone();
    }

    @Override
    public String type() {
        return "path";
    }

    @Override
    public int leafCount() {
        return count;
    }

    @Override
    public BNode rounded(double r) {
        // Rounding does not apply to a path.
        return this;
    }

    private Grid gridFor(double reach) {
        Grid g = grid;
        // Exact comparison: alternating reach values rebuild the grid on each switch.
        if (g == null || g.reach != reach) {
            g = new Grid(this, reach);
            grid = g;
        }
        return g;
    }

    /** The signed distance of one tapered capsule, unioned with its cube core when the segment is thin. */
    private double segment(int i, double x, double y, double z) {
        int o = i * STRIDE;
        double qx = x - data[o];
        double qy = y - data[o + 1];
        double qz = z - data[o + 2];
        double along = qx * ux[i] + qy * uy[i] + qz * uz[i];
        double side = qx * sx[i] + qy * sy[i] + qz * sz[i];
        double up = qx * vx[i] + qy * vy[i] + qz * vz[i];
        // The section ratio reshapes the cross-section into an ellipse; scaling it back to a circle
        // and multiplying the result by scale keeps the distance conservative.
        if (ratio != 1.0) up /= ratio;
        double rad = Math.sqrt(side * side + up * up);
        double ra = data[o + 3];
        double rb = data[o + 7];
        double b = slope[i];
        double d;
        // NaN slope: the larger end sphere contains the smaller, so only its distance counts; h
        // has the same square as along-len.
        if (Double.isNaN(b)) {
            if (ra >= rb) {
                d = Math.sqrt(rad * rad + along * along) - ra;
            } else {
                double h = len[i] - along;
                d = Math.sqrt(rad * rad + h * h) - rb;
            }
        } else {
            double a = cone[i];
            // kk is the offset along the cone's slant: below 0 the a cap is nearest, beyond a*len
            // the b cap, and in between the side, at distance rad*a + along*b - ra.
            double kk = rad * (-b) + along * a;
            if (kk < 0.0) {
                d = Math.sqrt(rad * rad + along * along) - ra;
            } else if (kk > a * len[i]) {
                double h = along - len[i];
                d = Math.sqrt(rad * rad + h * h) - rb;
            } else {
                d = rad * a + along * b - ra;
            }
        }
        if (!thin[i]) return d * scale;
        // The core runs from a along b - a, matching q taken relative to a.
        double core = core(qx, qy, qz, data[o + 4] - data[o], data[o + 5] - data[o + 1], data[o + 6] - data[o + 2]);
        // A thin segment is unioned with the cube swept along its axis.
        return Math.min(d * scale, core - CORE_HALF);
    }

    /** The Chebyshev distance from {@code q} to the segment from the origin to {@code v}, taken as the minimum
     * over the segment ends and the parameters where two coordinate differences balance. */
    static double core(double qx, double qy, double qz, double vx, double vy, double vz) {
        double best = Double.POSITIVE_INFINITY;
        // Candidates: both ends, plus t = q_a/v_a, (q_a-q_b)/(v_a-v_b) and (q_a+q_b)/(v_a+v_b).
        best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, 0.0));
        best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, 1.0));
        double[] q = {qx, qy, qz};
        double[] v = {vx, vy, vz};
        for (int a = 0; a < 3; a++) {
            if (v[a] != 0.0) best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, q[a] / v[a]));
            for (int b = a + 1; b < 3; b++) {
                double dm = v[a] - v[b];
                double dp = v[a] + v[b];
                if (dm != 0.0) best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, (q[a] - q[b]) / dm));
                if (dp != 0.0) best = Math.min(best, cheb(qx, qy, qz, vx, vy, vz, (q[a] + q[b]) / dp));
            }
        }
        return best;
    }

    private static double cheb(double qx, double qy, double qz, double vx, double vy, double vz, double t) {
        // t is clamped to the segment, so every candidate is a point on it.
        double u = t < 0.0 ? 0.0 : Math.min(t, 1.0);
        return Math.max(Math.abs(qx - u * vx), Math.max(Math.abs(qy - u * vy), Math.abs(qz - u * vz)));
    }

    /** Whether a segment's box is provably no nearer than {@code best}. */
    private boolean notNearer(int i, double x, double y, double z, double best) {
        int b = i * 6;
        double outside = Math.max(Math.max(box[b] - x, x - box[b + 3]),
                Math.max(box[b + 1] - y, y - box[b + 4]));
        outside = Math.max(outside, Math.max(box[b + 2] - z, z - box[b + 5]));
        // outside is the largest per-axis gap to the box, which is positive only when the point
        // lies outside it.
        return outside > 0.0 && outside >= best * reachScale;
    }

    /** Union (smooth when {@code k > 0}) of all segments; the nearest one supplies the path parameter and axis. */
    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        double reach = out.ctx.reach();
        double acc = 1.0e30;
        double best = 1.0e30;
        int win = -1;
        boolean any = false;
        // Boxes are widened by reach plus blend radius, scaled for a non-round section; with
        // infinite reach this is 0 and unused.
        double m = Double.isInfinite(reach) ? 0.0 : (reach + k) * reachScale;
        // Skipping segments is allowed only for a plain minimum; a smooth union and reference hits
        // need every segment in reach.
        boolean nearest = !(k > 0.0) && !out.isReference();
        // An infinite reach cannot size a grid, so it always takes the linear loop, which then
        // skips the box test.
        if (count < GRID_MIN_SEGMENTS || Double.isInfinite(reach)) {
            for (int i = 0; i < count; i++) {
                if (m > 0.0 || !Double.isInfinite(reach)) {
                    int b = i * 6;
                    if (x < box[b] - m || x > box[b + 3] + m
                            || y < box[b + 1] - m || y > box[b + 4] + m
                            || z < box[b + 2] - m || z > box[b + 5] + m) continue;
                }
                // At least one segment must be evaluated before best can exclude others.
                if (nearest && any && notNearer(i, x, y, z, best)) continue;
                double d = segment(i, x, y, z);
                acc = !any ? d : (k > 0.0 ? BNode.smin(acc, d, k) : Math.min(acc, d));
                any = true;
                if (d < best) {
                    best = d;
                    win = i;
                }
            }
        } else {
            // null means the point lies outside every widened box, which leads to setFar below.
            int[] list = gridFor(reach).at(x, y, z);
            if (list != null) {
                for (int i : list) {
                    if (nearest && any && notNearer(i, x, y, z, best)) continue;
                    double d = segment(i, x, y, z);
                    acc = !any ? d : (k > 0.0 ? BNode.smin(acc, d, k) : Math.min(acc, d));
                    any = true;
                    if (d < best) {
                        best = d;
                        win = i;
                    }
                }
            }
        }
        // No segment within reach: the hit is far and no other field is written.
        if (!any) {
            out.setFar();
            return;
        }
        int o = win * STRIDE;
        // Interpolate the path parameter along the winning segment.
        double h = len[win];
        double t = 0.0;
        // A zero-length segment always reports t=0.
        if (h > 1.0e-9) {
            double along = (x - data[o]) * ux[win] + (y - data[o + 1]) * uy[win]
                    + (z - data[o + 2]) * uz[win];
            t = Math.min(Math.max(0.0, along / h), 1.0);
        }
        out.d = acc;
        out.role = role;
        out.instance = 0;
        out.index = -1;
        out.lx = x;
        out.ly = y;
        out.lz = z;
        out.depth = 0.0;
        // Linear between t0 and t1. Example: t0=2, t1=4, t=0.25 gives 2.5.
        out.pathT = data[o + 8] + (data[o + 9] - data[o + 8]) * t;
        out.axis = axis[win];
        out.resetSemantics();
    }

    @Override
    public Aabb bounds(double margin) {
        // The margin is scaled for a non-round section; the smooth union may pull the surface out by up to k/4.
        return count == 0 ? Aabb.EMPTY : total.expand(margin * reachScale + Math.max(k, 0.0) * 0.25);
    }

    @Override
    @Nullable
    public BNode cull(Aabb area, double margin) {
        // Keep every segment whose box, widened by margin and blend radius, touches the area.
        double m = (margin + Math.max(k, 0.0)) * reachScale;
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            if (box[b] - m <= area.maxX() && box[b + 3] + m >= area.minX()
                    && box[b + 1] - m <= area.maxY() && box[b + 4] + m >= area.minY()
                    && box[b + 2] - m <= area.maxZ() && box[b + 5] + m >= area.minZ())
                keep.add(i);
        }
        if (keep.isEmpty()) return null;
        // Nothing was dropped, so no copy is built.
        if (keep.size() == count) return this;
        double[] d = new double[keep.size() * STRIDE];
        for (int n = 0; n < keep.size(); n++)
            System.arraycopy(data, keep.get(n) * STRIDE, d, n * STRIDE, STRIDE);
        // Kept segments stay in their original order; the new path builds its own grid when
        // needed.
        return new BPath(role, k, ratio, d);
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        return roles.contains(role) ? this : null;
    }

    /**
     * Collects segments into a path without hand-assembling the doubles.
     */
    public static final class Builder {
        private final List<Double> values = new ArrayList<>();

        /** One segment by its two endpoints: {@code ax,ay,az} with radius {@code ra} to {@code bx,by,bz}
         * with radius {@code rb}, covering the path range {@code t0..t1}. */
        public Builder add(double ax, double ay, double az, double ra, double bx, double by, double bz,
                double rb, double t0, double t1) {
            values.add(ax);
            values.add(ay);
            values.add(az);
            values.add(ra);
            values.add(bx);
            values.add(by);
            values.add(bz);
            values.add(rb);
            values.add(t0);
            values.add(t1);
            return this;
        }

        /** The number of segments added so far. */
        public int size() {
            return values.size() / STRIDE;
        }

        /**
         * The constructor checks the ratio and the radii, so invalid input throws here.
         */
        public BPath build(int role, double k, double ratio) {
            double[] d = new double[values.size()];
            for (int i = 0; i < d.length; i++) d[i] = values.get(i);
            return new BPath(role, k, ratio, d);
        }
    }

    /** Cell size starts at the reach (at least 4) and grows until the cells fit. */
    private static final class Grid {
        final double reach;
        final double minX;
        final double minY;
        final double minZ;
        final double cell;
        final int nx;
        final int ny;
        final int nz;
        final int[][] cells;

        Grid(BPath p, double reach) {
            this.reach = reach;
            double m = (reach + p.k) * p.reachScale;
            Aabb t = p.total;
            minX = t.minX() - m;
            minY = t.minY() - m;
            minZ = t.minZ() - m;
            // Cells are at least the reach wide and at least 4. Each axis gets one spare cell
            // beyond the ceiling.
            double c = Math.max(4.0, reach);
            while (true) {
                int cx = (int) Math.ceil((t.maxX() + m - minX) / c) + 1;
                int cy = (int) Math.ceil((t.maxY() + m - minY) / c) + 1;
                int cz = (int) Math.ceil((t.maxZ() + m - minZ) / c) + 1;
                // The product is taken as long so that a huge extent cannot overflow int and pass
                // the limit.
                if ((long) cx * cy * cz <= GRID_MAX_CELLS) {
                    cell = c;
                    nx = cx;
                    ny = cy;
                    nz = cz;
                    break;
                }
                // Example: an extent of 1000 on each axis with c=4 needs 251 cells per axis, far
                // over the limit, so c grows by 1.5 until the product fits.
                c *= 1.5;
            }
            // Two passes: the first only counts entries per cell, the second fills arrays of
            // exactly that size.
            int[] sizes = new int[nx * ny * nz];
            fill(p, m, sizes, null);
            int[][] lists = new int[sizes.length][];
            for (int i = 0; i < sizes.length; i++) lists[i] = new int[sizes[i]];
            Arrays.fill(sizes, 0);
            fill(p, m, sizes, lists);
            cells = lists;
        }

        private void fill(BPath p, double m, int[] sizes, int[][] lists) {
            for (int i = 0; i < p.count; i++) {
                // A segment goes into every cell its box, widened by m, touches, so a query in a
                // cell sees every segment within reach.
                int x0 = cellOf(p.box[i * 6] - m - minX);
                int x1 = cellOf(p.box[i * 6 + 3] + m - minX);
                int y0 = cellOf(p.box[i * 6 + 1] - m - minY);
                int y1 = cellOf(p.box[i * 6 + 4] + m - minY);
                int z0 = cellOf(p.box[i * 6 + 2] - m - minZ);
                int z1 = cellOf(p.box[i * 6 + 5] + m - minZ);
                for (int x = Math.max(0, x0); x <= Math.min(nx - 1, x1); x++)
                    for (int y = Math.max(0, y0); y <= Math.min(ny - 1, y1); y++)
                        for (int z = Math.max(0, z0); z <= Math.min(nz - 1, z1); z++) {
                            // Same index layout as at().
                            int idx = (x * ny + y) * nz + z;
                            if (lists != null) lists[idx][sizes[idx]] = i;
                            sizes[idx]++;
                        }
            }
        }

        private int cellOf(double v) {
            // floor, not a cast alone, so slightly negative offsets give -1 and are rejected
            // rather than landing in cell 0.
            return (int) Math.floor(v / cell);
        }

        /** The segments whose widened boxes cover this query, or null outside the grid. */
        int[] at(double x, double y, double z) {
            int cx = cellOf(x - minX);
            int cy = cellOf(y - minY);
            int cz = cellOf(z - minZ);
            if (cx < 0 || cy < 0 || cz < 0 || cx >= nx || cy >= ny || cz >= nz) return null;
            return cells[(cx * ny + cy) * nz + cz];
        }
    }
}
