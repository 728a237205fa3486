package de.seltavel.wunderlib.math.noise;

/**
 * Seeded smooth 3D gradient noise on a simplex lattice, with values in about {@code [-1, 1]}
 * and a feature size of about one unit.
 */
public final class OpenSimplexNoise {
    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;
    /** The twelve cube-edge gradients. */
    private static final int[][] GRAD = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};

    /** The lattice permutation, doubled so that sums of three indices below 256 need no wrap. */
    private final int[] perm = new int[512];

    public OpenSimplexNoise(long seed) {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        // Fisher-Yates shuffle driven by a 64-bit LCG on the seed.
        for (int i = 255; i > 0; i--) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int r = (int) Math.floorMod(seed >>> 16, (long) i + 1);
            int t = p[i];
            p[i] = p[r];
            p[r] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    public double eval(double x, double y, double z) {
        // Skew into the simplex lattice and find the cell's origin corner.
        double s = (x + y + z) * F3;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(y + s);
        int k = (int) Math.floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - (i - t);
        double y0 = y - (j - t);
        double z0 = z - (k - t);
        // The order of the offsets picks which of the six tetrahedra holds the point.
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) {i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0;}
            else if (x0 >= z0) {i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1;}
            else {i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1;}
        } else {
            if (y0 < z0) {i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1;}
            else if (x0 < z0) {i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1;}
            else {i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0;}
        }
        int ii = i & 255, jj = j & 255, kk = k & 255;
        double n = corner(perm[ii + perm[jj + perm[kk]]], x0, y0, z0)
                + corner(perm[ii + i1 + perm[jj + j1 + perm[kk + k1]]], x0 - i1 + G3, y0 - j1 + G3, z0 - k1 + G3)
                + corner(perm[ii + i2 + perm[jj + j2 + perm[kk + k2]]], x0 - i2 + 2 * G3, y0 - j2 + 2 * G3, z0 - k2 + 2 * G3)
                + corner(perm[ii + 1 + perm[jj + 1 + perm[kk + 1]]], x0 - 1 + 3 * G3, y0 - 1 + 3 * G3, z0 - 1 + 3 * G3);
        // The four falloff kernels sum to at most about 1/32 of a unit gradient.
        return 32.0 * n;
    }

    /** One corner's share: its gradient dotted with the offset, faded out at distance sqrt(0.6). */
    private static double corner(int hash, double x, double y, double z) {
        double t = 0.6 - x * x - y * y - z * z;
        if (t <= 0) return 0;
        int[] g = GRAD[hash % 12];
        t *= t;
        return t * t * (g[0] * x + g[1] * y + g[2] * z);
    }
}
