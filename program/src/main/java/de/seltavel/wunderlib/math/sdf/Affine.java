package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

/// An affine transform `p -> M * p + t`, stored as 9 linear numbers `m00..m22` (row-major) and 3 translation
/// numbers `tx, ty, tz`.
public record Affine(
		double m00, double m01, double m02,
		double m10, double m11, double m12,
		double m20, double m21, double m22,
		double tx, double ty, double tz) {

	public static final Affine IDENTITY = new Affine(
			1, 0, 0,
			0, 1, 0,
			0, 0, 1,
			0, 0, 0);

	/**
	 * The encoded form is a flat list of 12 numbers: the 9 linear numbers row-major, then tx, ty,
	 * tz. The encoder writes that same order. Any other length fails to decode with an error
	 * rather than throwing.
	 */
	public static final Codec<Affine> CODEC = Codec.DOUBLE
			.listOf()
			.<Affine>comapFlatMap(
					l -> l.size() == 12
					     ? DataResult.success(new Affine(l.get(0), l.get(1), l.get(2), l.get(3), l.get(4), l.get(5), l.get(6), l.get(7), l.get(8), l.get(9), l.get(10), l.get(11)))
					     : DataResult.<Affine>error(() -> "An affine transform needs 12 numbers, got " + l.size()),
					affine -> {
						List<Double> l = new ArrayList<>(12);
						for (double d : affine.linear()) l.add(d);
						l.add(affine.tx);
						l.add(affine.ty);
						l.add(affine.tz);
						return l;
					});

	public static Affine translation(double x, double y, double z) {
		return new Affine(1, 0, 0, 0, 1, 0, 0, 0, 1, x, y, z);
	}

	public static Affine scale(double x, double y, double z) {
		return new Affine(x, 0, 0, 0, y, 0, 0, 0, z, 0, 0, 0);
	}

	/// Euler rotation in degrees (`R = Rz(degZ) * Ry(degY) * Rx(degX)`). Multiples of 90° use exact trig
	/// values, so quarter turns map exactly.
	public static Affine rotation(double degX, double degY, double degZ) {
		double cx = cosDeg(degX), sx = sinDeg(degX);
		double cy = cosDeg(degY), sy = sinDeg(degY);
		double cz = cosDeg(degZ), sz = sinDeg(degZ);
		return new Affine(
				cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx,
				sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx,
				-sy, cy * sx, cy * cx,
				0, 0, 0);
	}

	/// Cosine of an angle in degrees, exact at quarter-turn multiples (see [#rotation]).
	public static double cosDeg(double deg) {
		// Shifting by a quarter turn reuses the exact cases in sinDeg. For example cosDeg(90) =
		// sinDeg(180) = 0 exactly, not a tiny residue.
		return sinDeg(deg + 90);
	}

	/// Sine of an angle in degrees, exact at quarter-turn multiples (see [#rotation]).
	public static double sinDeg(double deg) {
		// Java's % keeps the sign of the dividend, so r lies in (-360, 360). That is why each
		// exact case lists both a positive and a negative form. For example -450 % 360 = -90,
		// which gives -1.
		double r = deg % 360.0;
		if (r == 0 || r == 180 || r == -180) return 0;
		if (r == 90 || r == -270) return 1;
		if (r == 270 || r == -90) return -1;
		return StrictMath.sin(StrictMath.toRadians(r));
	}

	/// `inner` applied about the pivot `(px,py,pz)`, so the pivot stays fixed.
	public static Affine about(Affine inner, double px, double py, double pz) {
		// The order matters: move the pivot to the origin, apply inner, then move it back.
		return translation(-px, -py, -pz).then(inner).then(translation(px, py, pz));
	}

	/// The transform whose action equals applying `this` first, then `outer`.
	public Affine then(Affine outer) {
		// The linear part is outer.M * this.M. The translation is outer.M * this.t + outer.t.
		// Composition is not commutative, so a.then(b) generally differs from b.then(a).
		return new Affine(
				outer.m00 * m00 + outer.m01 * m10 + outer.m02 * m20,
				outer.m00 * m01 + outer.m01 * m11 + outer.m02 * m21,
				outer.m00 * m02 + outer.m01 * m12 + outer.m02 * m22,

				outer.m10 * m00 + outer.m11 * m10 + outer.m12 * m20,
				outer.m10 * m01 + outer.m11 * m11 + outer.m12 * m21,
				outer.m10 * m02 + outer.m11 * m12 + outer.m12 * m22,

				outer.m20 * m00 + outer.m21 * m10 + outer.m22 * m20,
				outer.m20 * m01 + outer.m21 * m11 + outer.m22 * m21,
				outer.m20 * m02 + outer.m21 * m12 + outer.m22 * m22,

				outer.m00 * tx + outer.m01 * ty + outer.m02 * tz + outer.tx,
				outer.m10 * tx + outer.m11 * ty + outer.m12 * tz + outer.ty,
				outer.m20 * tx + outer.m21 * ty + outer.m22 * tz + outer.tz
		);
	}

	/// Snaps the linear components to exact `-1`, `0` or `1` when every one of them lies within
	/// [#SNAP_EPSILON] of such a value. If any component is farther away, the transform is returned unchanged.
	public Affine snapExact() {
		double[] l = linear();
		boolean changed = false;
		for (int i = 0; i < 9; i++) {
			// Nearest of -1, 0, 1. A value such as 2 maps to 1, fails the epsilon test, and the
			// whole transform is returned as is.
			double r = l[i] > 0.5 ? 1 : (l[i] < -0.5 ? -1 : 0);
			if (Math.abs(l[i] - r) <= SNAP_EPSILON) {
				// Raw bits are compared so a -0.0 component counts as a change and is normalised
				// to +0.0.
				if (Double.doubleToRawLongBits(l[i]) != Double.doubleToRawLongBits(r)) changed = true;
				l[i] = r;
			} else return this; // leave the whole matrix untouched rather than partially alter it
		}
		// Returns the same instance when every component was already exact.
		if (!changed) return this;
		return new Affine(l[0], l[1], l[2], l[3], l[4], l[5], l[6], l[7], l[8], tx, ty, tz);
	}

	/// A component this close to an exact integer is treated as float residue, not intent.
	public static final double SNAP_EPSILON = 1e-9;

	/// Is the linear part exactly the identity? A plain translation qualifies.
	public boolean linearIsIdentity() {
		// Exact comparisons, so a matrix with residue such as 0.9999999999 is not the identity.
		// Run snapExact first to absorb it.
		return m00 == 1 && m11 == 1 && m22 == 1
				&& m01 == 0 && m02 == 0 && m10 == 0 && m12 == 0 && m20 == 0 && m21 == 0;
	}

	/// Is this the exact identity transform (linear part [#linearIsIdentity] and no translation)?
	public boolean isIdentity() {
		return linearIsIdentity() && tx == 0 && ty == 0 && tz == 0;
	}

	/// The 9 linear components, row-major.
	public double[] linear() {
		return new double[]{m00, m01, m02, m10, m11, m12, m20, m21, m22};
	}

	public double determinant() {
		return m00 * (m11 * m22 - m12 * m21)
				- m01 * (m10 * m22 - m12 * m20)
				+ m02 * (m10 * m21 - m11 * m20);
	}

	/// The inverse transform. Throws for a degenerate (non-invertible) `M`.
	public Affine inverse() {
		double det = determinant();
		// The negated form also rejects a NaN determinant, which a plain `<=` test would let
		// through.
		if (!(Math.abs(det) > 1e-300)) throw new IllegalArgumentException("The transform is degenerate (not invertible)");
		double id = 1.0 / det;

		// Adjugate divided by the determinant, row-major.
		double i00 = (m11 * m22 - m12 * m21) * id;
		double i01 = (m02 * m21 - m01 * m22) * id;
		double i02 = (m01 * m12 - m02 * m11) * id;
		double i10 = (m12 * m20 - m10 * m22) * id;
		double i11 = (m00 * m22 - m02 * m20) * id;
		double i12 = (m02 * m10 - m00 * m12) * id;
		double i20 = (m10 * m21 - m11 * m20) * id;
		double i21 = (m01 * m20 - m00 * m21) * id;
		double i22 = (m00 * m11 - m01 * m10) * id;

		return new Affine(
				i00, i01, i02,
				i10, i11, i12,
				i20, i21, i22,
				-(i00 * tx + i01 * ty + i02 * tz),
				-(i10 * tx + i11 * ty + i12 * tz),
				-(i20 * tx + i21 * ty + i22 * tz)
		);
	}

	// --- Applying the transform to a point ---

	public double applyX(double x, double y, double z) {
		return m00 * x + m01 * y + m02 * z + tx;
	}

	public double applyY(double x, double y, double z) {
		return m10 * x + m11 * y + m12 * z + ty;
	}

	public double applyZ(double x, double y, double z) {
		return m20 * x + m21 * y + m22 * z + tz;
	}

	/// Maps a face direction index (`0` -y, `1` +y, `2` -z, `3` +z, `4` -x, `5` +x) through the linear part
	/// and snaps the result to the dominant axis. Indices outside `0..5` and an identity linear part pass
	/// through unchanged.
	public int transformDirection(int dir) {
		if (dir < 0 || dir > 5 || linearIsIdentity()) return dir;
		// The image of the input direction: the matching column of M, negated for the negative faces.
		double vx, vy, vz;
        // The image of axis j is column j of M. For example +y (1) maps to (m01, m11, m21).
        vx = switch (dir) {
            case 0 -> {
                vy = -m11;
                vz = -m21;
                yield -m01;
            }
            case 1 -> {
                vy = m11;
                vz = m21;
                yield m01;
            }
            case 2 -> {
                vy = -m12;
                vz = -m22;
                yield -m02;
            }
            case 3 -> {
                vy = m12;
                vz = m22;
                yield m02;
            }
            case 4 -> {
                vy = -m10;
                vz = -m20;
                yield -m00;
            }
            default -> {
                vy = m10;
                vz = m20;
                yield m00;
            }
        };
		// Snap to the nearest face direction - the largest component wins.
		double ax = Math.abs(vx), ay = Math.abs(vy), az = Math.abs(vz);
		// On ties x wins over z, and z wins over y. A 45° turn about z sends +x to (0.707, 0.707,
		// 0), which snaps back to +x.
		if (ax >= ay && ax >= az) return vx >= 0 ? 5 : 4; // +x / -x
		if (az >= ay) return vz >= 0 ? 3 : 2; // +z / -z
		return vy >= 0 ? 1 : 0; // +y / -y
	}

	/// The uniform scale factor of the linear part, or `NaN` when it isn't uniform.
	public double uniformScale() {
		// Compare the basis lengths as **squares** (against a scale-aware epsilon) — identical to comparing the
		// lengths when non-degenerate, but avoids a `sqrt` per axis.
		double g00 = m00 * m00 + m10 * m10 + m20 * m20;
		double g11 = m01 * m01 + m11 * m11 + m21 * m21;
		double g22 = m02 * m02 + m12 * m12 + m22 * m22;
		double g01 = m00 * m01 + m10 * m11 + m20 * m21;
		double g02 = m00 * m02 + m10 * m12 + m20 * m22;
		double g12 = m01 * m02 + m11 * m12 + m21 * m22;
		// A relative epsilon keeps near-uniform scales on the uniform path.
		double eps = 1e-9 * g00;
		if (Math.abs(g11 - g00) > eps || Math.abs(g22 - g00) > eps
				|| Math.abs(g01) > eps || Math.abs(g02) > eps || Math.abs(g12) > eps) {
			return Double.NaN;
		}
		// For example scale(2, 2, 2) gives g00 = 4 and returns 2. A pure rotation returns 1.
		return StrictMath.sqrt(g00); // the shared scale (x≡y≡z lengths)
	}

	/// The **smallest** singular value of the linear part, finite for axis scales, shears and rotations alike.
	///
	/// The singular values are the square roots of `eig(Mᵀ·M)`; this takes the closed-form eigenvalue solve
	/// of the symmetric 3×3 `Mᵀ·M` and returns `sqrt` of the smallest eigenvalue. When every off-diagonal is
	/// negligible relative to the largest diagonal entry, the smallest diagonal entry is used directly.
	public double minScale() {
		// The Gram matrix Mᵀ·M.
		double g00 = m00 * m00 + m10 * m10 + m20 * m20;
		double g11 = m01 * m01 + m11 * m11 + m21 * m21;
		double g22 = m02 * m02 + m12 * m12 + m22 * m22;
		double g01 = m00 * m01 + m10 * m11 + m20 * m21;
		double g02 = m00 * m02 + m10 * m12 + m20 * m22;
		double g12 = m01 * m02 + m11 * m12 + m21 * m22;

		double big = Math.max(g00, Math.max(g11, g22));
		// Negligible off-diagonals: the Gram matrix is diagonal, skip the cubic.
		if (Math.abs(g01) <= 1e-12 * big && Math.abs(g02) <= 1e-12 * big && Math.abs(g12) <= 1e-12 * big) {
			return StrictMath.sqrt(Math.min(g00, Math.min(g11, g22)));
		}
		// Otherwise the true minimum singular value needs the cubic (covers shears and rotations).
		double q = (g00 + g11 + g22) / 3.0;
		double p2 = (g00 - q) * (g00 - q) + (g11 - q) * (g11 - q) + (g22 - q) * (g22 - q)
				+ 2.0 * (g01 * g01 + g02 * g02 + g12 * g12);
		double p = StrictMath.sqrt(p2 / 6.0);
		// B = (Mᵀ·M - q·I) / p
		double b00 = (g00 - q) / p, b11 = (g11 - q) / p, b22 = (g22 - q) / p;
		double b01 = g01 / p, b02 = g02 / p, b12 = g12 / p;
		double detB = b00 * (b11 * b22 - b12 * b12)
				- b01 * (b01 * b22 - b12 * b02)
				+ b02 * (b01 * b12 - b11 * b02);
		// Rounding can push detB / 2 just outside [-1, 1], where acos would return NaN.
		double r = Math.max(-1, Math.min(1, detB / 2.0));
		double phi = StrictMath.acos(r) / 3.0;
		// Of the three roots q + 2p·cos(phi + 2πk/3), the k = 1 shift gives the smallest
		// eigenvalue.
		double min = q + 2.0 * p * StrictMath.cos(phi + 2.0 * Math.PI / 3.0);
		// Rounding can make the smallest eigenvalue slightly negative, and sqrt of that would be
		// NaN.
		return StrictMath.sqrt(Math.max(min, 0.0));
	}

}
