package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.structure.api.structures.sdf.SdfGround;
import de.seltavel.wunderlib.math.sdf.GroundDensity;
import de.seltavel.wunderlib.math.sdf.GroundProfile;

import java.util.function.IntBinaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * The structure's terrain influence as a density term, driven by a sparse natural-ground raster
 * sampled on a {@link #STEP}-block grid over the box plus one tile ring.
 *
 * <p>Two raster variants: a single surface height per tile corner, or a band variant whose second
 * half carries a ceiling height per corner. The term is exactly zero on
 * {@linkplain #column(int, int) unsupported} columns.
 */
public final class DensityGround implements DensityTerm {
    /** Tile spacing in blocks. */
    public static final int STEP = 4;
    /** Sentinel: the corner was not sampled. */
    public static final int UNKNOWN = Integer.MIN_VALUE;
    /** Sentinel: the corner was sampled but no ground was found. */
    public static final int NO_GROUND = Integer.MIN_VALUE + 1;
    /**
     * Tile corners sit at multiples of STEP, so the box is covered from floorDiv(minX, STEP) up to
     * one tile past floorDiv(maxX, STEP).
     */
    private static final int FILL_MARGIN = 4;

    private final SdfGround config;
    private final GroundField field;
    private final GroundAdapter adapter;
    private final int platform;
    private final BoundingBox box;
    /** Sparse corner raster over the box + a one-tile ring, indexed {@code ix * nz + iz}: the natural
     *  surface, or {@link #UNKNOWN}/{@link #NO_GROUND}. In the band variant a second half of the array
     *  carries the ceiling at {@code nx * nz + idx}. */
    private final int[] natural;
    private final boolean band;
    private final int sx0, sz0, nx, nz;

    /** The whole-column model: surface, bottom and top of the term plus its weight and strength. */
    public record Column(int surface, int bottom, int top, double weight, double strength) {
        public float term(int y) {
            return GroundDensity.term(weight * strength, surface, bottom, top, y);
        }
    }

    public DensityGround(SdfGround config, GroundField field, int platform, long seed, BoundingBox box, int[] natural) {
        this.config = config;
        this.field = field;
        this.adapter = new GroundAdapter(config, field, platform, seed);
        this.platform = platform;
        this.box = box;
        this.natural = natural;
        // Mirror of sampleNatural's grid; the raster must match it exactly (single or band variant).
        this.sx0 = Math.floorDiv(box.minX(), STEP);
        this.sz0 = Math.floorDiv(box.minZ(), STEP);
        // The + 2 counts the corners through floorDiv(maxX, STEP) plus one ring corner beyond it.
        // For example, minX 0 and maxX 9 give corners at x 0, 4, 8 and 12, so nx is 4.
        this.nx = Math.floorDiv(box.maxX(), STEP) - sx0 + 2;
        this.nz = Math.floorDiv(box.maxZ(), STEP) - sz0 + 2;
        // nx and nz are always at least 2, so a single raster and a band raster can never have the
        // same length.
        this.band = natural.length == 2 * nx * nz;
        if (natural.length != nx * nz && !band)
            throw new IllegalArgumentException("the natural ground raster does not fit the box");
    }

    /**
     * Shift a natural-ground raster by {@code dy}. Sentinels ({@link #UNKNOWN}/{@link #NO_GROUND})
     * survive untouched.
     */
    public static int[] moved(int[] raster, int dy) {
        // The clone keeps the caller's raster unchanged; the shifted copy is a new array.
        int[] out = raster.clone();
        for (int i = 0; i < out.length; i++)
            if (out[i] != UNKNOWN && out[i] != NO_GROUND) out[i] += dy;
        return out;
    }

    /** Sample the natural raster without a ceiling band. */
    public static int[] sampleNatural(BoundingBox box, GroundField field, SdfGround config,
            IntBinaryOperator natural) {
        return sampleNatural(box, field, config, natural, null);
    }

    /**
     * Sample the natural raster over the box plus one tile ring. Corners are sampled when they lie
     * within reach of the field, or, with a nonnull {@code ceiling}, outside the box. With a nonnull
     * {@code ceiling} the raster is the two-band variant (surface, ceiling).
     */
    public static int[] sampleNatural(BoundingBox box, GroundField field, SdfGround config,
            IntBinaryOperator natural, @Nullable IntBinaryOperator ceiling) {
        int sx0 = Math.floorDiv(box.minX(), STEP);
        int sz0 = Math.floorDiv(box.minZ(), STEP);
        int nx = Math.floorDiv(box.maxX(), STEP) - sx0 + 2;
        int nz = Math.floorDiv(box.maxZ(), STEP) - sz0 + 2;
        int n = nx * nz;
        int[] out = new int[ceiling == null ? n : 2 * n];
        // Sampling reaches two tiles (8 blocks) past maxReach so that corners around columns near
        // the edge of reach are still known.
        double near = config.profile().maxReach() + STEP * 2.0;
        for (int ix = 0; ix < nx; ix++)
            for (int iz = 0; iz < nz; iz++) {
                int x = (sx0 + ix) * STEP, z = (sz0 + iz) * STEP;
                // Ring corners beyond the box are sampled in the band variant even when they are
                // out of reach.
                boolean outside = x < box.minX() || x > box.maxX() || z < box.minZ() || z > box.maxZ();
                int i = ix * nz + iz;
                sample(out, n, i, field.distance(x, z) <= near || (ceiling != null && outside),
                        natural, ceiling, x, z);
            }
        return out;
    }

    /** One tile's values: surface (+ the ceiling band when a ceiling variant is being sampled). */
    static void sample(int[] out, int n, int i, boolean needed, IntBinaryOperator natural,
            @Nullable IntBinaryOperator ceiling, int x, int z) {
        int g = needed ? natural.applyAsInt(x, z) : UNKNOWN;
        // An UNKNOWN returned by the sampler is stored as NO_GROUND, so UNKNOWN in the raster only
        // ever means "not sampled".
        out[i] = !needed ? UNKNOWN : g == UNKNOWN ? NO_GROUND : g;
        if (ceiling != null)
            out[n + i] = out[i] == UNKNOWN || out[i] == NO_GROUND ? out[i] : ceiling.applyAsInt(x, z);
    }

    @Override
    public BoundingBox box() {
        return box;
    }

    public GroundField field() {
        return field;
    }

    /** Bilinear estimate of the natural surface at a column from the sparse corners (NaN when no
     *  weighted corner is known). Fills {@code lowest} with the lowest known corner, a flag set when a
     *  weighted corner is {@link #NO_GROUND}, and the lowest ceiling of the band variant. */
    private double estimate(int x, int z, double[] lowest) {
        // column() rejects points outside the box, so ix is at most nx - 2 and ix + 1 stays inside
        // the raster.
        int ix = Math.floorDiv(x, STEP) - sx0, iz = Math.floorDiv(z, STEP) - sz0;
        // fx and fz lie in [0, 1). For example, x 6 with sx0 0 gives ix 1 and fx 0.5.
        double fx = (x - (sx0 + ix) * STEP) / (double) STEP, fz = (z - (sz0 + iz) * STEP) / (double) STEP;
        double sum = 0, wsum = 0, low = Double.MAX_VALUE, ceil = Double.MAX_VALUE;
        lowest[1] = 0;
        for (int dx = 0; dx < 2; dx++)
            for (int dz = 0; dz < 2; dz++) {
                int ixx = ix + dx, izz = iz + dz;
                int h = natural[ixx * nz + izz];
                double w = (dx == 0 ? 1 - fx : fx) * (dz == 0 ? 1 - fz : fz);
                // A groundless corner only counts when it carries weight; at an exact grid line
                // the far corner has weight 0.
                if (h == NO_GROUND && w > 0) lowest[1] = 1;
                if (h == UNKNOWN || h == NO_GROUND) continue;
                // The ceiling and the lowest ground include every known corner, even those with
                // zero weight.
                if (band) ceil = Math.min(ceil, natural[nx * nz + ixx * nz + izz]);
                low = Math.min(low, h);
                if (w <= 0) continue;
                sum += w * h;
                wsum += w;
            }
        lowest[0] = low;
        lowest[2] = ceil;
        // The result is NaN when every weighted corner is unknown; zero-weight known corners do
        // not help.
        return wsum > 0 ? sum / wsum : Double.NaN;
    }

    /** Whole-column model for {@link #sample}, or null when unsupported / beyond the fade. */
    @Override
    @Nullable
    public Column column(int x, int z) {
        if (x < box.minX() || x > box.maxX() || z < box.minZ() || z > box.maxZ()) return null;
        var gp = config.profile();
        double d = field.distance(x, z);
        // The negated comparison also rejects a NaN distance.
        if (!(d <= gp.maxReach())) return null;
        boolean onPlatform = d <= gp.flat();
        double[] est = new double[3];
        double g = estimate(x, z, est);
        // A weighted corner without ground makes the column unsupported.
        if (est[1] != 0) return null;
        if (Double.isNaN(g)) {
            // No corner known: only the platform itself is a safe surface.
            if (!onPlatform || band) return null;
            g = platform;
            est[0] = platform;
        }
        // Integer.MAX_VALUE stands for "no ceiling". A known ceiling is truncated towards zero.
        int ceiling = band && est[2] < Double.MAX_VALUE ? (int) est[2] : Integer.MAX_VALUE;
        // The long arithmetic keeps ceiling - 1 from wrapping, and top stays at least one below
        // the ceiling.
        int top = (int) Math.min(platform + config.maxHeight(), (long) ceiling - 1);
        if (g < platform - config.maxDepth()) {
            if (onPlatform && !band) {
                // Ground too deep below the platform: hold the platform with a tapered underside.
                int thickness = config.underside().taper().thickness(field.inward(x, z), adapter.noise(x, z));
                return new Column(platform, platform - thickness, top, 1.0, config.densityStrength());
            }
            return null;
        }
        if (g - platform > config.maxHeight()) return null;
        if (onPlatform) {
            int p = Math.min(platform, top);
            // A surface above the ground fills down to 4 below the lowest ground; otherwise a
            // shallow 2-deep transition.
            int bottom = p > g ? (int) Math.floor(Math.min(g, est[0])) - 4 : p - 2;
            return new Column(p, bottom, top, 1.0, config.densityStrength());
        }
        double extent = adapter.extent(x, z);
        double weight = gp.fade(platform, g, d, gp.flat(), extent);
        // The negated comparison also drops a NaN weight.
        if (!(weight > 0)) return null;
        // The 1e-9 nudge keeps a surface that computes to just under a whole block, such as
        // 69.9999999999, from flooring one block low.
        int p = Math.min(top, (int) Math.floor(gp.surface(platform, g, d, gp.flat(), extent, adapter.noise(x, z)) + 1e-9));
        int bottom = p > g ? (int) Math.floor(Math.min(g, est[0])) - 4 : p - 2;
        return new Column(p, bottom, top, weight, config.densityStrength());
    }

    /** The natural height blended towards the column's surface by its weight ({@code natural} itself
     *  for unsupported columns). */
    public int adapted(int x, int z, int natural) {
        // UNKNOWN passes through unblended.
        if (natural == UNKNOWN) return natural;
        Column c = column(x, z);
        // For example, natural 60, surface 70 and weight 0.25 give 62.5, which Math.round turns
        // into 63.
        return c == null ? natural : (int) Math.round(natural + c.weight() * (c.surface() - natural));
    }

    @Override
    public float sample(int x, int y, int z) {
        Column c = column(x, z);
        return c == null ? 0 : c.term(y);
    }

    /** Persisted form: the footprint plus the sampled natural-ground raster. */
    public static CompoundTag save(long[] footprint, int[] natural) {
        CompoundTag tag = new CompoundTag();
        tag.putLongArray("F", footprint);
        tag.putIntArray("N", natural);
        return tag;
    }
}
