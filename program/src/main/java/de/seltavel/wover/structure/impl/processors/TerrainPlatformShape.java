package de.seltavel.wover.structure.impl.processors;

import de.seltavel.wover.structure.api.processors.TerrainPlatformProcessor;
import de.seltavel.wunderlib.math.sdf.GroundProfile;

import java.util.Arrays;
import java.util.Optional;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The platform shape: the reach sites, how far the platform reaches ({@link TerrainPlatformProcessor.Reach}), and its
 * dissolving rim ({@link TerrainPlatformProcessor.Rim}).
 *
 * <p>The reach sample is built once into a per-column <em>nearest-site map</em> (a Voronoi-style distance transform) so
 * a {@link #distance(int, int)} query is an O(1) lookup however many sites there are.
 */
@ApiStatus.Internal
public final class TerrainPlatformShape {
    /** Seed salt mixed into the world seed. */
    public static final long SALT = 0x5465727250_6c6174L; // "TerrPlat"

    private final long seed;
    private final double bias;
    private final TerrainPlatformProcessor.Reach reach;
    private final TerrainPlatformProcessor.Rim rim;
    private final double roughness;
    private final double roughnessScale;

    /** Reach sites, sorted so the nearest-site tie-break is order-independent. */
    private final int[] siteX;
    private final int[] siteZ;
    private final int[] siteY;

    /** The plan bounds of the footprint the distance transform covers. */
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    private final int width;
    private final int[] nearest;

    /** What region a column belongs to, in plan view. */
    public enum Zone {
        /** On a site, beyond the reach, or outside the sampled footprint. */
        OUTSIDE,
        /** Within the column's shoulder offset. */
        SHOULDER,
        /** Between the shoulder and the reach. */
        RIM
    }

    /**
     * @param bounds the footprint in plan view: {@code [minX, minZ, maxX, maxZ]}, or {@code null} to derive it from
     *               the sites padded by the maximum reach
     */
    public TerrainPlatformShape(
            long worldSeed, int originX, int originZ,
            TerrainPlatformProcessor.Reach reach, TerrainPlatformProcessor.Rim rim,
            Optional<TerrainPlatformProcessor.Slope> slope, int[][] sites, int @Nullable [] bounds
    ) {
        // Every field below hashes this salted seed; the offsets +1 to +4 give each field its own
        // stream.
        this.seed = worldSeed ^ SALT;
        this.reach = reach;
        this.rim = rim;
        this.roughness = slope.map(s -> s.roughness()).orElse(0.0);
        // Without a slope, roughness is 0, so roughness() reduces to the jitter term alone.
        this.roughnessScale = slope.map(s -> s.scale()).orElse(4.0);
        // hash01 lies in [0, 1), so bias lies in [-1, 1); a hash of 0.25 gives -0.5.
        this.bias = 2.0 * hash01(originX, originZ, seed + 4) - 1.0;

        // Site rows are [x, z, y]. Sorting the cloned outer array leaves the caller's order
        // untouched, and the stable sort keeps input order for equal (x, z).
        int[][] sorted = sites.clone();
        Arrays.sort(sorted, (a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        this.siteX = new int[sorted.length];
        this.siteZ = new int[sorted.length];
        this.siteY = new int[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            this.siteX[i] = sorted[i][0];
            this.siteZ[i] = sorted[i][1];
            this.siteY[i] = sorted[i][2];
        }

        if (bounds != null) {
            this.minX = bounds[0];
            this.minZ = bounds[1];
            this.maxX = bounds[2];
            this.maxZ = bounds[3];
        } else if (sorted.length > 0) {
            // The pad makes every column within the maximum reach of a site fall inside the
            // footprint. A maximum reach of 5.5 gives a pad of 7.
            int pad = (int) Math.ceil(reach.max()) + 1;
            int x0 = Integer.MAX_VALUE;
            int z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE;
            int z1 = Integer.MIN_VALUE;
            for (int i = 0; i < sorted.length; i++) {
                x0 = Math.min(x0, this.siteX[i]);
                z0 = Math.min(z0, this.siteZ[i]);
                x1 = Math.max(x1, this.siteX[i]);
                z1 = Math.max(z1, this.siteZ[i]);
            }
            this.minX = x0 - pad;
            this.minZ = z0 - pad;
            this.maxX = x1 + pad;
            this.maxZ = z1 + pad;
        } else {
            // No sites and no bounds give an empty footprint (max below min), so every column is
            // outside and its distance is infinite.
            this.minX = 0;
            this.minZ = 0;
            this.maxX = -1;
            this.maxZ = -1;
        }

        this.width = this.maxX - this.minX + 1;
        int depth = this.maxZ - this.minZ + 1;
        // Math.max guards inverted bounds. Bounds [0, 0, 9, 4] give 10 by 5 cells, stored
        // row-major by z.
        this.nearest = new int[Math.max(0, width) * Math.max(0, depth)];
        if (nearest.length > 0) distanceTransform(depth);
    }

    // ------------------------------------------------------------------
    // Deterministic, seeded fields.
    // ------------------------------------------------------------------

    private static long mix(long h) {
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return h;
    }

    /** A pseudo-random value in [0, 1) for a horizontal coordinate and a seed. */
    public static double hash01(long x, long z, long seed) {
        // The top 53 bits scaled by 2^-53 give a double in [0, 1) that never reaches 1.
        long h = mix(seed ^ mix(x * 0x9e3779b97f4a7c15L + z * 0xc2b2ae3d27d4eb4fL));
        return (h >>> 11) * 0x1.0p-53d;
    }

    /**
     * Smooth 2-D value noise in [0, 1]: bilinear between hashed lattice corners spaced {@code scale} blocks apart,
     * with an ease curve.
     */
    public static double vnoise01(int x, int z, long seed, double scale) {
        double fx = x / scale;
        double fz = z / scale;
        // floor rather than a cast keeps negative columns in the right lattice cell. With scale 4,
        // x = -1 gives -0.25, which falls in cell -1, not cell 0.
        long x0 = (long) Math.floor(fx);
        long z0 = (long) Math.floor(fz);
        double tx = smooth(fx - x0);
        double tz = smooth(fz - z0);
        double a = hash01(x0, z0, seed);
        double b = hash01(x0 + 1, z0, seed);
        double c = hash01(x0, z0 + 1, seed);
        double d = hash01(x0 + 1, z0 + 1, seed);
        return lerp(tz, lerp(tx, a, b), lerp(tx, c, d));
    }

    private static double smooth(double t) {
        // This ease curve has zero slope at 0 and 1, so the noise shows no creases along lattice
        // lines.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    // ------------------------------------------------------------------
    // The reach shape, as a nearest-site distance field.
    // ------------------------------------------------------------------

    private long dist2(int i, int x, int z) {
        // Differences are widened to long so squaring far-apart int coordinates cannot overflow.
        long dx = siteX[i] - x;
        long dz = siteZ[i] - z;
        return dx * dx + dz * dz;
    }

    private void relax(int idx, int x, int z, int nx, int nz) {
        // No check for nz above maxZ: the forward pass only looks at z - 1, and the backward pass
        // guards z + 1 itself.
        if (nx < minX || nx > maxX || nz < minZ) return;
        int candidate = nearest[(nz - minZ) * width + (nx - minX)];
        if (candidate < 0) return;
        int current = nearest[idx];
        if (current < 0) {
            nearest[idx] = candidate;
            return;
        }
        long dc = dist2(candidate, x, z);
        long d = dist2(current, x, z);
        // Equal distances go to the lower index. Because sites are sorted, the field does not
        // depend on the order of the input.
        if (dc < d || (dc == d && candidate < current)) nearest[idx] = candidate;
    }

    /** Two-pass chamfer distance transform over the footprint, seeded by every site. */
    private void distanceTransform(int depth) {
        Arrays.fill(nearest, -1);
        for (int i = 0; i < siteX.length; i++) {
            if (inside(siteX[i], siteZ[i])) {
                int idx = (siteZ[i] - minZ) * width + (siteX[i] - minX);
                // For coincident sites, the lowest index keeps the cell.
                if (nearest[idx] < 0) nearest[idx] = i;
            }
        }
        // A site outside the footprint seeds its clamped border cell.
        for (int i = 0; i < siteX.length; i++) {
            if (!inside(siteX[i], siteZ[i])) {
                int cx = Math.clamp(siteX[i], minX, maxX);
                int cz = Math.clamp(siteZ[i], minZ, maxZ);
                int idx = (cz - minZ) * width + (cx - minX);
                // An outside site can only enter the field through the border cell nearest to it;
                // the sweeps carry it inward from there.
                if (nearest[idx] < 0 || dist2(i, cx, cz) < dist2(nearest[idx], cx, cz)) nearest[idx] = i;
            }
        }
        int maxZRow = minZ + depth - 1;
        // Forward pass.
        for (int z = minZ; z <= maxZRow; z++) {
            for (int x = minX; x <= maxX; x++) {
                int idx = (z - minZ) * width + (x - minX);
                // Only neighbours already visited in this sweep are read. The reverse row sweep
                // then pulls from the east, and the backward pass mirrors this from the south.
                // Site indices travel only between adjacent cells.
                relax(idx, x, z, x - 1, z);
                relax(idx, x, z, x - 1, z - 1);
                relax(idx, x, z, x, z - 1);
                relax(idx, x, z, x + 1, z - 1);
            }
            for (int x = maxX; x >= minX; x--) {
                relax((z - minZ) * width + (x - minX), x, z, x + 1, z);
            }
        }
        // Backward pass.
        for (int z = maxZRow; z >= minZ; z--) {
            for (int x = maxX; x >= minX; x--) {
                int idx = (z - minZ) * width + (x - minX);
                relax(idx, x, z, x + 1, z);
                if (z < maxZRow) {
                    relax(idx, x, z, x + 1, z + 1);
                    relax(idx, x, z, x, z + 1);
                    relax(idx, x, z, x - 1, z + 1);
                }
            }
            for (int x = minX; x <= maxX; x++) {
                relax((z - minZ) * width + (x - minX), x, z, x - 1, z);
            }
        }
    }

    public boolean inside(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /** The west plan edge of the footprint the reach is sampled over. */
    public int minX() {
        return minX;
    }

    /** The north plan edge of the footprint the reach is sampled over. */
    public int minZ() {
        return minZ;
    }

    /** The east plan edge of the footprint the reach is sampled over. */
    public int maxX() {
        return maxX;
    }

    /** The south plan edge of the footprint the reach is sampled over. */
    public int maxZ() {
        return maxZ;
    }

    private int nearestIndex(int x, int z) {
        // Outside the footprint, distance is infinite, zone is OUTSIDE and nearestSite is null.
        if (!inside(x, z) || siteX.length == 0) return -1;
        return nearest[(z - minZ) * width + (x - minX)];
    }

    /** Horizontal block distance from the (x, z) column to the nearest reach site. */
    public double distance(int x, int z) {
        int i = nearestIndex(x, z);
        return i < 0 ? Double.POSITIVE_INFINITY : Math.sqrt(dist2(i, x, z));
    }

    /** The {@code (x, y, z)} of the reach site nearest the column. */
    public int @Nullable [] nearestSite(int x, int z) {
        int i = nearestIndex(x, z);
        // The output order is x, y, z, while input rows are x, z, y.
        return i < 0 ? null : new int[]{siteX[i], siteY[i], siteZ[i]};
    }

    /** The per-structure bias in [-1, 1), hashed from the origin. */
    public double bias() {
        return bias;
    }

    // ------------------------------------------------------------------
    // The reach field and its modifiers.
    // ------------------------------------------------------------------

    /** The reach at this column: noise-varied between the reach minimum and maximum. */
    public double reach(int x, int z) {
        // The bias term can push v outside [0, 1], and the clamp restores the range. With min 2,
        // max 6, noise 0.5, reach bias 0.4 and bias -0.5, v is 0.3 and the reach is 3.2.
        double v = vnoise01(x, z, seed + 2, reach.scale()) + reach.bias() * bias;
        return Math.clamp(reach.min() + (reach.max() - reach.min()) * v, reach.min(), reach.max());
    }

    /** This column's rim offset in horizontal blocks: the dissolving noise. */
    public double shoulder(int x, int z) {
        return rim.noise() * vnoise01(x, z, seed, rim.scale());
    }

    /** The distance past this column's shoulder offset. */
    public double s(int x, int z) {
        return distance(x, z) - shoulder(x, z);
    }

    /** Which zone a column falls in, in plan view. */
    public Zone zone(int x, int z) {
        double d = distance(x, z);
        // A column at distance 0 sits on a site and counts as OUTSIDE, not SHOULDER.
        if (d == 0.0 || Double.isInfinite(d) || d > reach(x, z)) return Zone.OUTSIDE;
        return d - shoulder(x, z) <= 0.0 ? Zone.SHOULDER : Zone.RIM;
    }

    /**
     * The bumpiness signal: smooth value noise scaled by the slope roughness, plus a hard per-column jitter term.
     */
    public double roughness(int x, int z) {
        double smooth = 2.0 * vnoise01(x, z, seed + 1, roughnessScale) - 1.0;
        double jitter = 2.0 * hash01(x, z, seed + 3) - 1.0;
        // The jitter stays at plus or minus 0.5 whatever the slope roughness is.
        return roughness * smooth + 0.5 * jitter;
    }

    /**
     * The corridor fraction: 0 at a column's shoulder, rising to 1 at its reach. A degenerate column (corridor
     * collapsed) is treated as 1.
     */
    public double fraction(int x, int z) {
        double n = shoulder(x, z);
        double length = reach(x, z) - n;
        // Length is 0 or less when the shoulder meets or passes the reach.
        if (length <= 0.0) return 1.0;
        return Math.clamp((distance(x, z) - n) / length, 0.0, 1.0);
    }

    /**
     * The carved depth for a column: the larger of the natural slope {@code s / spread + n} and the fitted
     * {@code height * t + n * (1 - t)}, rounded down.
     *
     * @return the depth, in {@code [0, height]}
     */
    public static int profile(double s, double spread, double height, double t, double n) {
        double natural = s / spread + n;
        double fitted = height * t + n * (1.0 - t);
        // With s 3, spread 2, n 0.2, height 4 and t 0.5, natural is 1.7 and fitted is 2.1, giving
        // depth 2.
        return (int) Math.clamp(Math.floor(Math.max(natural, fitted)), 0.0, height);
    }

    /** The {@link #profile} over the drop from {@code p} down to {@code g}. */
    public int drop(int x, int z, double spread, int p, int g) {
        // Expects p at or above g, so the height is not negative; rise expects the opposite.
        return profile(s(x, z), spread, p - g, fraction(x, z), roughness(x, z));
    }

    /**
     * The rim height at this column under a ground profile: the profile's skirt from the platform
     * {@code p} to the ground {@code g}, ending at the column's reach, moved by its roughness.
     */
    public int surface(int x, int z, GroundProfile profile, int p, int g) {
        return profile.surfaceY(p, g, distance(x, z), reach(x, z), Math.clamp(roughness(x, z), -1.0, 1.0));
    }

    /** The {@link #profile} over the rise from {@code p} up to {@code g}. */
    public int rise(int x, int z, double spread, int p, int g) {
        return profile(s(x, z), spread, g - p, fraction(x, z), roughness(x, z));
    }
}
