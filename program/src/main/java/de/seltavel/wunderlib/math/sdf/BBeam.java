package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/// A union of straight beam segments sharing one role, blended with `smin` of radius `k` (`0` gives the hard
/// union). Each segment has a rounded rectangular cross-section (corner radius `corner`) whose half extents
/// taper linearly from the start to the end.
///
/// All segments live in one flat array: `[segments]` x `20` doubles, no per-segment objects.
///
/// Per-segment layout (20): `[a.x,a.y,a.z, b.x,b.y,b.z, aw,ad, bw,bd, at,bt, sax,say,saz, oax,oay,oaz, ae,be]`.
///   - a/b: start and end point of the segment axis,
///   - aw/ad, bw/bd: half extents along the side and the other cross-section axis at the start and the end,
///   - at/bt: path parameter reported at the start and the end, interpolated in between,
///   - sa.../oa...: the side and the other cross-section axes,
///   - ae/be: extension of the segment past the start and the end along its axis.
public final class BBeam implements BNode {

    /// Doubles per segment.
    public static final int STRIDE = 20;

	/**
	 * k and corner default to 0 when absent. The segment list is decoded flat, and all validation
	 * happens in the constructor.
	 */
	static final MapCodec<BBeam> MAP = RecordCodecBuilder.mapCodec(inst -> inst.group(
			Codec.INT.fieldOf("role").forGetter(b -> b.role),
			Codec.DOUBLE.optionalFieldOf("k", (Double) 0.0).forGetter(b -> b.k),
			Codec.DOUBLE.optionalFieldOf("corner", (Double) 0.0).forGetter(b -> b.corner),
			Codec.DOUBLE.listOf().fieldOf("segments").forGetter(b -> {
				List<Double> l = new ArrayList<>(b.data.length);
				for (double v : b.data) l.add(v);
				return l;
			})
	).apply(inst, (role, k, corner, segments) -> {
		double[] d = new double[segments.size()];
		for (int n = 0; n < d.length; n++) d[n] = segments.get(n);
		return new BBeam(role, k, corner, d);
	}));

	private final int role;
	private final double k;
	private final double corner;
	private final double[] data;
	private final int count;

	// Per-segment cache.
	private final double[] ux, uy, uz; // unit axis a → b (side × other if degenerate)
	private final double[] len;        // centerline length
	private final double[] scale;      // distance correction for tapered segments
	private final int[] axis;          // dominant axis (0 x, 1 y, 2 z) of the segment direction
	private final double[] box;        // 6 per segment: [min xyz, max xyz]
	private final Aabb total;

	public BBeam(int role, double k, double corner, double[] data) {
		// An empty array is accepted: count is 0 and the bounds are Aabb.EMPTY.
		if (data.length % STRIDE != 0) {
			throw new IllegalArgumentException("beam: the segments need 20 numbers each");
		}
		// The negated tests also reject NaN.
		if (!(corner >= 0) || !(k >= 0)) {
			throw new IllegalArgumentException("beam: corner and k must not be negative");
		}
		this.role = role;
		this.k = k;
		this.corner = corner;
		// Copied because every per-segment cache below is derived from these values. Later changes
		// by the caller must not desynchronise them.
		this.data = data.clone();
		this.count = data.length / STRIDE;

		this.ux = new double[count];
		this.uy = new double[count];
		this.uz = new double[count];
		this.len = new double[count];
		this.scale = new double[count];
		this.axis = new int[count];
		this.box = new double[count * 6];

		double mnx = Double.POSITIVE_INFINITY, mny = mnx, mnz = mnx;
		double mxx = Double.NEGATIVE_INFINITY, mxy = mxx, mxz = mxx;

		for (int i = 0; i < count; i++) {
			int o = i * STRIDE;
			double aw = data[o + 6], ad = data[o + 7], bw = data[o + 8], bd = data[o + 9];
			if (!(aw > 0) || !(ad > 0) || !(bw > 0) || !(bd > 0)) {
				throw new IllegalArgumentException("beam: a half extent is not positive");
			}
			double atE = data[o + 18], btE = data[o + 19];
			if (!(atE >= 0) || !(btE >= 0)) {
				throw new IllegalArgumentException("beam: an extension is negative");
			}

			double dx = data[o + 3] - data[o], dy = data[o + 4] - data[o + 1], dz = data[o + 5] - data[o + 2];
			double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
			len[i] = l;
			if (l > 1e-9) {
				ux[i] = dx / l; uy[i] = dy / l; uz[i] = dz / l;
			} else { // degenerate: use side × other as the axis
				// This cross product is not normalised here. It has unit length only when side and
				// other are perpendicular unit vectors.
				ux[i] = data[o + 13] * data[o + 17] - data[o + 14] * data[o + 16];
				uy[i] = data[o + 14] * data[o + 15] - data[o + 12] * data[o + 17];
				uz[i] = data[o + 12] * data[o + 16] - data[o + 13] * data[o + 15];
			}

			// Tapered segments: scale the distance down by the steeper of the two slopes - `1` for a straight beam.
			double g = l > 1e-9 ? Math.max(Math.abs(bw - aw), Math.abs(bd - ad)) / l : 0.0;
			// g is the steeper half-extent slope. Example: aw = 1, bw = 2, l = 1 gives g = 1, so
			// sqrt(0.5·(3 + √5)) ≈ 1.618 and scale ≈ 0.618.
			scale[i] = g == 0.0 ? 1.0 : 1.0 / Math.sqrt(0.5 * (2.0 + g * g + g * Math.sqrt(g * g + 4.0)));

			double ax0 = Math.abs(ux[i]), ay0 = Math.abs(uy[i]), az0 = Math.abs(uz[i]);
			// Ties favour y, then x, then z.
			axis[i] = ay0 >= ax0 && ay0 >= az0 ? 1 : (ax0 >= az0 ? 0 : 2);

			double bnx = Double.POSITIVE_INFINITY, bny = bnx, bnz = bnx;
			double bxx = Double.NEGATIVE_INFINITY, bxy = bxx, bxz = bxx;
			for (int end = 0; end < 2; end++) {
				double w = end == 0 ? aw : bw, d = end == 0 ? ad : bd;
				// The start extends backwards along the axis, the end forwards.
				double e = end == 0 ? -atE : btE;
				double cx = data[o + end * 3] + ux[i] * e;
				double cy = data[o + 1 + end * 3] + uy[i] * e;
				double cz = data[o + 2 + end * 3] + uz[i] * e;
				// For each coordinate, the half extent of a rectangle spanned by side·w and
				// other·d. Rounded corners only shrink the shape, so the box still encloses it.
				double hx = Math.abs(data[o + 12]) * w + Math.abs(data[o + 15]) * d;
				double hy = Math.abs(data[o + 13]) * w + Math.abs(data[o + 16]) * d;
				double hz = Math.abs(data[o + 14]) * w + Math.abs(data[o + 17]) * d;
				bnx = Math.min(bnx, cx - hx);
				bny = Math.min(bny, cy - hy);
				bnz = Math.min(bnz, cz - hz);
				bxx = Math.max(bxx, cx + hx);
				bxy = Math.max(bxy, cy + hy);
				bxz = Math.max(bxz, cz + hz);
			}
			box[i * 6] = bnx;
			box[i * 6 + 1] = bny;
			box[i * 6 + 2] = bnz;
			box[i * 6 + 3] = bxx;
			box[i * 6 + 4] = bxy;
			box[i * 6 + 5] = bxz;

			mnx = Math.min(mnx, bnx);
			mny = Math.min(mny, bny);
			mnz = Math.min(mnz, bnz);
			mxx = Math.max(mxx, bxx);
			mxy = Math.max(mxy, bxy);
			mxz = Math.max(mxz, bxz);
		}
		// With no segments the min and max would stay infinite, so the empty box is used instead.
		this.total = count == 0 ? Aabb.EMPTY : new Aabb(mnx, mny, mnz, mxx, mxy, mxz);
	}

	/// Number of segments.
	public int segmentCount() {
        return count;
    }

	/// A copy of the flat segment data, [#STRIDE] doubles per segment.
	public double[] segments() {
        return data.clone();
    }

	/// Corner radius of the cross-section, clamped per point to the two half extents.
	public double corner() {
        return corner;
    }

    @Override
    public String type() {
        return "beam";
    }

    @Override
    public int leafCount() {
        return count;
    }

    @Override
    public BNode rounded(double r) {
        // The cross-section rounding comes from `corner`.
        return this;
    }

    /// Distance to one segment: a rounded rectangle cross-section, tapered between the ends, capped flat at the extended ends.
    private double segment(int i, double x, double y, double z) {
        int o = i * STRIDE;
        double qx = x - data[o], qy = y - data[o + 1], qz = z - data[o + 2];
        double along = qx * ux[i] + qy * uy[i] + qz * uz[i];
        double s = qx * data[o + 12] + qy * data[o + 13] + qz * data[o + 14];
        double t = qx * data[o + 15] + qy * data[o + 16] + qz * data[o + 17];
        double l = len[i];
        // f is clamped to [0, 1], so points in the extension zones use the end cross-sections. A
        // degenerate segment always uses the start extents.
        double f = l > 1e-9 ? (along <= 0 ? 0 : Math.min(along / l, 1)) : 0;
        double hw = data[o + 6] + (data[o + 8] - data[o + 6]) * f;
        double hd = data[o + 7] + (data[o + 9] - data[o + 7]) * f;
        // The rounded box distance, with a corner radius that always fits its half extents.
        double r = Math.min(corner, Math.min(hw, hd));
        double cs = Math.abs(s) - hw + r;
        double co = Math.abs(t) - hd + r;
        double cross = Math.sqrt(sq(Math.max(cs, 0)) + sq(Math.max(co, 0))) + Math.min(Math.max(cs, co), 0) - r;
        // Flat end caps, pushed out by the extensions.
        double ends = Math.max(-data[o + 18] - along, along - l - data[o + 19]);
        // Intersection of the cross-section profile with the end slab: exact outside, max of the
        // two inside.
        double d = Math.sqrt(sq(Math.max(cross, 0)) + sq(Math.max(ends, 0))) + Math.min(Math.max(cross, ends), 0);
        // Scaled down so a tapered segment never overestimates the distance.
        return d * scale[i];
	}

    private static double sq(double v) {
        return v * v;
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        double reach = out.ctx.reach();
        // An infinite reach disables the box gate entirely.
        double m = Double.isInfinite(reach) ? 0 : reach + k;

        double acc = 1e30, best = 1e30;
        int win = -1;
        boolean any = false;
        for (int i = 0; i < count; i++) {
            if (!Double.isInfinite(reach)) { // box gate: skip segments farther away than the reach plus the blend radius
                int b = i * 6;
                if (x < box[b] - m || x > box[b + 3] + m
                        || y < box[b + 1] - m || y > box[b + 4] + m
                        || z < box[b + 2] - m || z > box[b + 5] + m) continue;
            }
            double d = segment(i, x, y, z);
            // The first surviving segment seeds the accumulator. With k = 0 this is the hard
            // minimum.
            acc = !any ? d : (k > 0 ? BNode.smin(acc, d, k) : Math.min(acc, d));
            any = true;
            // The winner is chosen by raw distance, not by the blended value. Strict < keeps the
            // first of equal segments. pathT and axis come from the winner.
            if (d < best) {
                best = d;
                win = i;
            }
        }

        // Every segment was gated out, so no distance was computed.
        if (!any) {
            out.setFar();
            return;
        }
        int o = win * STRIDE;
        double l = len[win];
        double t = 0;
        if (l > 1e-9) {
            double along = (x - data[o]) * ux[win] + (y - data[o + 1]) * uy[win] + (z - data[o + 2]) * uz[win];
            // Same clamped parameter as in segment, so pathT stays between at and bt.
            t = along <= 0 ? 0 : Math.min(along / l, 1);
        }
        out.d = acc;
        out.role = role;
        out.instance = 0;
        out.index = -1;
        out.lx = x;
        out.ly = y;
        out.lz = z;
        out.depth = 0;
        out.pathT = data[o + 10] + (data[o + 11] - data[o + 10]) * t;
        out.axis = axis[win];
        out.resetSemantics();
	}

	@Override
	public Aabb bounds(double margin) {
		return count == 0 ? Aabb.EMPTY : total.expand(margin + k * 0.25);
	}

	@Override
	@Nullable
	public BNode cull(Aabb area, double margin) {
        // Keep only the segments whose box, widened by the margin and the blend radius, touches the area.
		double m = margin + k;
		List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int b = i * 6;
            if (box[b] - m <= area.maxX() && box[b + 3] + m >= area.minX()
                    && box[b + 1] - m <= area.maxY() && box[b + 4] + m >= area.minY()
                    && box[b + 2] - m <= area.maxZ() && box[b + 5] + m >= area.minZ()) {
                keep.add(i);
            }
        }
		// null signals that nothing of this node remains. Returning this avoids rebuilding the
		// caches.
		if (keep.isEmpty()) return null;
		if (keep.size() == count) return this; // nothing cut
        double[] d = new double[keep.size() * STRIDE];
		for (int n = 0; n < keep.size(); n++) {
            System.arraycopy(data, keep.get(n) * STRIDE, d, n * STRIDE, STRIDE);
        }
		// The constructor recomputes every cache for the kept subset. Role, k and corner are
		// unchanged.
		return new BBeam(role, k, corner, d);
	}

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        return roles.contains(role) ? this : null;
    }

    /// Incremental build of the `20`-double segments, so callers don't hand-roll the layout.
    public static final class Builder {

        private final List<Double> values = new ArrayList<>();

        /// Append one segment: the end points, their half extents, the path parameters, the side and other
        /// cross-section axes and the two end extensions.
        public Builder add(
                double[] a,
                double[] b,
                double aw,
                double ad,
                double bw,
                double bd,
                double at,
                double bt,
                double[] sax,
                double[] oax,
                double ae,
                double be
        ) {
            // The order must match the 20-double layout. a, b, sax and oax need at least 3
            // elements each.
            for (double v : new double[]{
                    a[0],
                    a[1],
                    a[2],
                    b[0],
                    b[1],
                    b[2],
                    aw,
                    ad,
                    bw,
                    bd,
                    at,
                    bt,
                    sax[0],
                    sax[1],
                    sax[2],
                    oax[0],
                    oax[1],
                    oax[2],
                    ae,
                    be
            }) {
                values.add(v);
            }
            return this;
        }

        /// Number of segments gathered so far.
        public int size() {
            // Integer division: a partly added segment cannot occur, because add always appends 20
            // values.
            return values.size() / STRIDE;
        }

        /// Builds the beam from the gathered values.
        public BBeam build(int role, double k, double corner) {
            // Values are not checked here. The constructor throws for bad extents, extensions, k
            // or corner.
            double[] d = new double[values.size()];
            for (int i = 0; i < d.length; i++) d[i] = values.get(i);
            return new BBeam(role, k, corner, d);
        }
    }

}
