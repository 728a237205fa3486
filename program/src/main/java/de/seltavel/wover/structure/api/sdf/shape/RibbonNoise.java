/*
 * Maps a seed and an integer grid cell to a repeatable double in [0, 1), blends four such corner
 * values into smooth 2D value noise (with a 1D form taken on one row), and separately searches a
 * path graph for the nearest point on any of its lines.
 */
package de.seltavel.wover.structure.api.sdf.shape;

/** Seeded hash and value noise, and the nearest point on the lines of a path graph. */
final class RibbonNoise {
    private RibbonNoise() {
    }

    static double hash(long seed, int x, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    private static double smooth(double t) {
        // Smoothstep: 0 and 1 map to themselves with zero slope, so the cells join without
        // creases.
        return t * t * (3 - 2 * t);
    }

    /** 2D value noise in [-1, 1], smooth in both coordinates. */
    static double noise2(long seed, double x, double z) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double a = hash(seed, x0, z0);
        double b = hash(seed, x0 + 1, z0);
        double c = hash(seed, x0, z0 + 1);
        double d = hash(seed, x0 + 1, z0 + 1);
        double top = a + (b - a) * fx;
        double bottom = c + (d - c) * fx;
        // Interpolated corner values lie in [0, 1); doubling and subtracting 1 maps them to [-1,
        // 1).
        return (top + (bottom - top) * fz) * 2 - 1;
    }

    static double noise1(long seed, double s) {
        // A fixed z of 0.5 weights the two hash rows equally, since smooth(0.5) is 0.5.
        return noise2(seed, s, 0.5);
    }

    /** The point of the graph's lines nearest to (x, z): which line, which segment, and how far along the line. */
    record Near(int line, int segment, double u, double dist, double arc) {
        static Near of(PathGraph g, double x, double z) {
            Near best = null;
            for (int li = 0; li < g.lines().size(); li++) {
                PathGraph.Line l = g.lines().get(li);
                // A line of a single point still gets one segment; j then equals k, len2 is 0 and
                // u is 0, so the distance is to that point.
                for (int k = 0, segs = Math.max(1, l.size() - 1); k < segs; k++) {
                    int j = Math.min(k + 1, l.size() - 1);
                    double ax = l.x()[k];
                    double az = l.z()[k];
                    double lx = l.x()[j] - ax;
                    double lz = l.z()[j] - az;
                    double len2 = lx * lx + lz * lz;
                    double u = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * lx + (z - az) * lz) / len2));
                    double d = Math.hypot(x - (ax + lx * u), z - (az + lz * u));
                    // Strict < keeps the earliest segment on ties; with no lines at all, the
                    // result stays null.
                    if (best == null || d < best.dist) {
                        best = new Near(li, k, u, d, l.arc()[k] + (l.arc()[j] - l.arc()[k]) * u);
                    }
                }
            }
            return best;
        }
    }
}
