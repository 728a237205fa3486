package de.seltavel.wunderlib.math.noise;

/**
 * Seeded cellular noise: one feature point at a hashed spot inside every unit cell. A search
 * reports the distances to the nearest and second nearest feature points and the id of the
 * nearest one's cell.
 */
public final class VoronoiNoise {
    /** The search result: nearest distance, second nearest distance and the winning cell's id. */
    public record Cell(double f1, double f2, int cell) {}

    private final int seed;

    public VoronoiNoise(int seed) {
        this.seed = seed;
    }

    public Cell search(double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        double f1 = Double.POSITIVE_INFINITY;
        double f2 = Double.POSITIVE_INFINITY;
        int best = 0;
        // Every point of the home cell lies within one cell of its nearest feature point, so the
        // 27 cells around it hold the nearest one.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int cx = bx + dx, cy = by + dy, cz = bz + dz;
                    long h = hash(cx, cy, cz);
                    // Three 21-bit fractions of the hash place the point inside its cell.
                    double px = cx + (h & 0x1FFFFF) * 0x1.0p-21 - x;
                    double py = cy + ((h >>> 21) & 0x1FFFFF) * 0x1.0p-21 - y;
                    double pz = cz + ((h >>> 42) & 0x1FFFFF) * 0x1.0p-21 - z;
                    double d = Math.sqrt(px * px + py * py + pz * pz);
                    if (d < f1) {
                        f2 = f1;
                        f1 = d;
                        best = (int) (h ^ (h >>> 32));
                    } else if (d < f2) {
                        f2 = d;
                    }
                }
            }
        }
        return new Cell(f1, f2, best);
    }

    private long hash(int x, int y, int z) {
        long v = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + y * 0x165667B19E3779F9L + z * 0x27D4EB2F165667C5L;
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        return v ^ (v >>> 31);
    }
}
