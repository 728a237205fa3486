package de.seltavel.wunderlib.math.sdf;

/**
 * An axis-aligned box with closed bounds. A box is empty when a minimum lies above its maximum;
 * a flat box (minimum equal to maximum) is not empty. Bounds may be infinite.
 */
public record Aabb(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {

    /** The empty box: it contains and intersects nothing, and is the neutral element of {@link #union}. */
    public static final Aabb EMPTY = new Aabb(
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

    /** All of space, the neutral element of {@link #intersection}. */
    public static final Aabb INFINITE = new Aabb(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    /** The box of the given half extents around the origin. */
    public static Aabb centered(double hx, double hy, double hz) {
        return new Aabb(-hx, -hy, -hz, hx, hy, hz);
    }

    public boolean isEmpty() {
        // The negated tests also count NaN bounds as empty.
        return !(minX <= maxX) || !(minY <= maxY) || !(minZ <= maxZ);
    }

    /** Every bound is a finite number; the empty box is not finite. */
    public boolean isFinite() {
        return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
                && Double.isFinite(maxX) && Double.isFinite(maxY) && Double.isFinite(maxZ);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Whether the two boxes share a point; touching faces count. */
    public boolean intersects(Aabb o) {
        return minX <= o.maxX && o.minX <= maxX
                && minY <= o.maxY && o.minY <= maxY
                && minZ <= o.maxZ && o.minZ <= maxZ
                && !isEmpty() && !o.isEmpty();
    }

    /** Grown by {@code margin} on every side; the empty box stays empty. */
    public Aabb expand(double margin) {
        if (isEmpty()) return EMPTY;
        return new Aabb(minX - margin, minY - margin, minZ - margin, maxX + margin, maxY + margin, maxZ + margin);
    }

    public Aabb union(Aabb o) {
        if (isEmpty()) return o;
        if (o.isEmpty()) return this;
        return new Aabb(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public Aabb intersection(Aabb o) {
        Aabb b = new Aabb(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
        return b.isEmpty() ? EMPTY : b;
    }

    /** The box around the image of this box under {@code a}. */
    public Aabb transform(Affine a) {
        if (isEmpty()) return EMPTY;
        double[] m = a.linear();
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double[] t = {a.tx(), a.ty(), a.tz()};
        double[] out = new double[6];
        for (int i = 0; i < 3; i++) {
            double mn = t[i];
            double mx = t[i];
            for (int j = 0; j < 3; j++) {
                double f = m[i * 3 + j];
                // A zero factor contributes nothing, even for an infinite bound (where 0 * inf is NaN).
                if (f == 0) continue;
                mn += f > 0 ? f * lo[j] : f * hi[j];
                mx += f > 0 ? f * hi[j] : f * lo[j];
            }
            out[i] = mn;
            out[i + 3] = mx;
        }
        return new Aabb(out[0], out[1], out[2], out[3], out[4], out[5]);
    }
}
