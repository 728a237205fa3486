package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

/**
 * A height ribbon on a fixed raster, {@code w * d} columns running over the cells
 * {@code (x0 + i, z0 + j)} with {@code i < w} and {@code j < d}. Every column is a top,
 * a bottom and the bands above it, each band naming the material that fills it:
 * <pre>
 *   cols  = [ offs ]   column c spans bands[offs[c], offs[c+1]), a top, y0 and
 *                      pairs of band slot and length
 *   bands = top, y0, [ slot, length ]*
 * </pre>
 *
 * <p>A slot is an index into roles, a palette, or {@code -1} for an unassigned band.
 * Columns only carry integers.
 */
public final class BRibbon implements BNode {
    static final MapCodec<BRibbon> MAP = RecordCodecBuilder
            .mapCodec(i -> i.group(
                    Codec.INT.listOf().fieldOf("roles").forGetter(n -> Arrays.stream(n.roles).boxed().toList()),
                    Codec.INT.fieldOf("x").forGetter(n -> n.x0),
                    Codec.INT.fieldOf("z").forGetter(n -> n.z0),
                    Codec.INT.fieldOf("w").forGetter(n -> n.w),
                    Codec.INT.fieldOf("d").forGetter(n -> n.d),
                    Codec.INT_STREAM.fieldOf("cols").forGetter(n -> IntStream.of(n.cols)),
                    Codec.INT_STREAM.fieldOf("bands").forGetter(n -> IntStream.of(n.bands)),
                    Codec.INT_STREAM.optionalFieldOf("t")
                          .forGetter(n -> n.t == null ? Optional.empty() : Optional.of(IntStream.of(n.t)))
            ).apply(i, BRibbon::fromFields));
    /**
     * The unit of {@code t}: a column stores a parameter in {@code 0 .. 1}, quantised to
     * integers.
     */
    public static final int T_SCALE = 1_000_000;

    private final int[] roles;
    private final int x0, z0, w, d;
    private final int[] cols;
    private final int[] bands;
    /** one parameter per column, quantised, or nothing */
    private final int @Nullable [] t;
    private final Aabb total;
    /** columns that answer for themselves */
    private final int active;

    public BRibbon(int[] roles, int x0, int z0, int w, int d, int[] cols, int[] bands, int @Nullable [] t) {
        // The product is taken in long so a large w and d cannot wrap before the check; 1 << 24 is
        // 16,777,216 columns.
        if (w < 0 || d < 0 || (long) w * d > 1 << 24)
            throw new IllegalArgumentException("ribbon: the raster must have 0 to 2^24 columns");
        // The length test runs first, so cols[0] always exists here.
        if (cols.length != w * d + 1 || cols[0] != 0 || cols[cols.length - 1] != bands.length)
            throw new IllegalArgumentException(
                    "ribbon: cols needs w * d + 1 offsets from 0 to the length of bands");
        if (t != null && t.length != w * d)
            throw new IllegalArgumentException("ribbon: t needs one number per column");

        this.roles = roles.clone();
        this.x0 = x0;
        this.z0 = z0;
        this.w = w;
        this.d = d;
        this.cols = cols.clone();
        this.bands = bands.clone();
        this.t = t == null ? null : t.clone();

        int x0m = Integer.MAX_VALUE;
        int x1m = Integer.MIN_VALUE;
        int active = 0;
        for (int col = 0; col < w * d; col++) {
            int a = cols[col];
            int b = cols[col + 1];
            if (b < a) throw new IllegalArgumentException("ribbon: the offsets of cols must not decrease");
            if (a == b) continue;
            // A filled column holds top and y0 and then pairs, so its length is even and at least
            // 2. One band takes 4 entries.
            if (b - a < 2 || (b - a) % 2 != 0)
                throw new IllegalArgumentException("ribbon: a column is top, y0 and pairs of slot and length");

            int y = bands[a + 1];
            boolean any = false;
            for (int k = a + 2; k < b; k += 2) {
                int slot = bands[k];
                int len = bands[k + 1];
                if (len < 1) throw new IllegalArgumentException("ribbon: a band covers at least one row");
                if (slot < -1 || slot >= roles.length)
                    throw new IllegalArgumentException("ribbon: a slot is -1 or an index into roles");
                // Only bands whose palette entry is 0 or more count towards the bounds and the
                // active count. A -1 entry in roles is treated like slot -1.
                if (slot >= 0 && roles[slot] >= 0) {
                    // x0m and x1m track the lowest and highest y covered by assigned bands, not x.
                    x0m = Math.min(x0m, y);
                    x1m = Math.max(x1m, y + len);
                    any = true;
                }
                y += len;
            }
            if (any) active++;
        }
        this.active = active;
        // With no assigned band anywhere the box is empty, and eval always answers far.
        this.total = active == 0
                ? Aabb.EMPTY
                : new Aabb(x0 - 0.5, x0m, z0 - 0.5, x0 + w - 0.5, x1m, z0 + d - 0.5);
    }

    /** columns answering for themselves */
    public int columnCount() {
        return active;
    }

    /**
     * The bands of a column as the values a leaf would store — {@code [top, y0, role, …]}
     * with one role per row and {@code -1} for an unassigned row — or {@code null} off the
     * grid or for an empty column.
     */
    public int @Nullable [] rows(int x, int z) {
        int i = x - x0;
        int j = z - z0;
        if (i < 0 || j < 0 || i >= w || j >= d) return null;
        // Columns are stored x-fastest. With w = 4, i = 1 and j = 2, the column is 9.
        int col = i + w * j;
        int a = cols[col];
        int b = cols[col + 1];
        if (a == b) return null;
        int len = 0;
        for (int k = a + 2; k < b; k += 2) len += bands[k + 1];
        int[] out = new int[2 + len];
        out[0] = bands[a];
        out[1] = bands[a + 1];
        int r = 2;
        for (int k = a + 2; k < b; k += 2) {
            int slot = bands[k] < 0 ? -1 : roles[bands[k]];
            for (int q = 0; q < bands[k + 1]; q++) out[r++] = slot < 0 ? -1 : slot;
        }
        return out;
    }

    @Override public String type() { return "ribbon"; }
    @Override public int leafCount() { return 1; }
    @Override public BNode rounded(double r) { return this; }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        if (active == 0) {
            out.setFar();
            return;
        }
        // Adding 0.5 before flooring gives the nearest cell centre. 2.4 gives 2 and 2.5 gives 3.
        // cheb then lies in 0 .. 0.5.
        int cx = (int) Math.floor(x + 0.5);
        int cz = (int) Math.floor(z + 0.5);
        int i = cx - x0;
        int j = cz - z0;
        // which column we stand over, and how far from its centre
        double cheb = Math.max(Math.abs(x - cx), Math.abs(z - cz));
        if (i >= 0 && j >= 0 && i < w && j < d) {
            int col = i + w * j;
            int a = cols[col];
            int b = cols[col + 1];

            // the nearest assigned band of the column under us gives the answer
            double best = Double.POSITIVE_INFINITY;
            int role = -1;
            // An empty column may sit at the very end of bands, so bands[a + 1] is read only when
            // the column has entries.
            int yk = a == b ? 0 : bands[a + 1];
            for (int k = a + 2; k < b; k += 2) {
                int slot = bands[k];
                int len = bands[k + 1];
                int rn = slot < 0 ? -1 : roles[slot];
                if (rn >= 0) {
                    // This is the signed distance to the band, negative inside. Band 64 .. 67 at y
                    // = 65 gives -1.
                    double bd = Math.max(yk - y, y - (yk + len));
                    if (bd < best) {
                        best = bd;
                        role = rn;
                    }
                }
                yk += len;
            }
            if (role >= 0) {
                // The column is a prism, so its distance is the larger of the band distance and
                // the distance to the cell wall.
                out.d = Math.max(best, cheb - 0.5);
                if (out.d > out.ctx.reach()) {
                    out.setFar();
                    return;
                }
                out.role = role;
                out.instance = 0;
                out.index = -1;
                out.lx = x;
                // ly is measured from the column's top. With top = 70, y = 71.5 gives 0.
                out.ly = y - bands[a] - 1.5;
                out.lz = z;
                out.depth = 0;
                // the column's path parameter, or 0 without one
                out.pathT = t == null ? 0 : (double) t[col] / T_SCALE;
                out.axis = 1;
                out.resetSemantics();
                return;
            }
            // a column without an assigned band: distance to its cell border or to the
            // vertical extent of the ribbon
            double dy = Math.max(0, Math.max(total.minY() - y, y - total.maxY()));
            // 0.5 - cheb is the distance to the cell border. Its maximum with dy stays a lower
            // bound on the distance to any neighbouring column.
            outside(Math.max(0.5 - cheb, dy), x, y, z, out);
            return;
        }
        // off the grid: distance to the bounding box
        double ex = Math.max(0, Math.max(total.minX() - x, x - total.maxX()));
        double ey = Math.max(0, Math.max(total.minY() - y, y - total.maxY()));
        double ez = Math.max(0, Math.max(total.minZ() - z, z - total.maxZ()));
        outside(Math.sqrt(ex * ex + ey * ey + ez * ez), x, y, z, out);
    }

    /**
     * Answers with the given distance and the first assigned role of the palette, or far
     * when the distance is beyond reach.
     */
    private void outside(double dist, double x, double y, double z, SdfHit out) {
        if (dist > out.ctx.reach()) {
            out.setFar();
            return;
        }
        out.d = dist;
        int role = -1;
        // The -1 entries left by restrict are skipped. If all entries are -1, the role stays -1.
        for (int r : roles) {
            if (r >= 0) {
                role = r;
                break;
            }
        }
        out.role = role;
        out.instance = 0;
        out.index = -1;
        out.lx = x;
        out.ly = y;
        out.lz = z;
        out.depth = 0;
        out.pathT = 0;
        out.axis = 1;
        out.resetSemantics();
    }

    @Override
    public Aabb bounds(double margin) {
        return total.isEmpty() ? Aabb.EMPTY : total.expand(margin);
    }

    /**
     * The sub-raster of columns the box reaches, cut in columns rather than in space, or
     * this ribbon when that is the whole raster.
     */
    @Override
    public @Nullable BNode cull(Aabb box, double margin) {
        if (total.isEmpty() || !bounds(margin).intersects(box)) return null;

        // Box edges are turned into column indices with the same +0.5 rounding as eval. The margin
        // widens them on both sides.
        int ci0 = Math.max(0, (int) Math.floor(box.minX() - margin + 0.5) - x0);
        int ci1 = Math.min(w - 1, (int) Math.floor(box.maxX() + margin + 0.5) - x0);
        int cj0 = Math.max(0, (int) Math.floor(box.minZ() - margin + 0.5) - z0);
        int cj1 = Math.min(d - 1, (int) Math.floor(box.maxZ() + margin + 0.5) - z0);
        if (ci1 < ci0 || cj1 < cj0) return null;
        // Covering the whole raster returns this ribbon with no copy.
        if (ci0 == 0 && cj0 == 0 && ci1 == w - 1 && cj1 == d - 1) return this;

        int nw = ci1 - ci0 + 1;
        int nd = cj1 - cj0 + 1;
        int[] offs = new int[nw * nd + 1];
        int n = 0;
        for (int j = cj0; j <= cj1; j++)
            for (int i = ci0; i <= ci1; i++) {
                int col = i + w * j;
                // Offsets follow the new raster's own order, x-fastest over nw columns.
                offs[(i - ci0) + nw * (j - cj0)] = n;
                n += cols[col + 1] - cols[col];
            }
        offs[nw * nd] = n;
        int[] data = new int[n];
        int[] tt = t == null ? null : new int[nw * nd];
        for (int j = cj0; j <= cj1; j++)
            for (int i = ci0; i <= ci1; i++) {
                int col = i + w * j;
                int nc = (i - ci0) + nw * (j - cj0);
                System.arraycopy(bands, cols[col], data, offs[nc], cols[col + 1] - cols[col]);
                if (tt != null) tt[nc] = t[col];
            }
        BRibbon r = new BRibbon(roles, x0 + ci0, z0 + cj0, nw, nd, offs, data, tt);
        // The cut may keep only columns without an assigned band, so it then counts as nothing.
        return r.active == 0 ? null : r;
    }

    /** {@code null} when this ribbon does not cover the material */
    @Override
    public @Nullable BNode restrict(Set<Integer> keepRoles) {
        // roles that are not kept become unassigned in the palette
        int[] r = new int[roles.length];
        boolean any = false;
        for (int k = 0; k < roles.length; k++) {
            // The palette keeps its length, so every slot in bands stays a valid index.
            r[k] = keepRoles.contains(roles[k]) ? roles[k] : -1;
            if (r[k] >= 0) any = true;
        }
        // If no entry is kept, the ribbon is dropped without building a copy.
        if (!any) return null;
        BRibbon out = new BRibbon(r, x0, z0, w, d, cols, bands, t);
        return out.active == 0 ? null : out;
    }

    /** a copy of the palette */
    public int[] roles() {
        return roles.clone();
    }

    private static BRibbon fromFields(List<Integer> roles, Integer x0, Integer z0, Integer w, Integer d,
            IntStream cols, IntStream bands, Optional<IntStream> t) {
        return new BRibbon(
                roles.stream().mapToInt(r -> r).toArray(),
                x0, z0, w, d,
                cols.toArray(), bands.toArray(),
                t.map(IntStream::toArray).orElse(null)
        );
    }

    /**
     * Builds a ribbon column by column. Columns the caller never touches stay empty.
     */
    public static final class Builder {
        private final int x0;
        private final int z0;
        private final int w;
        private final int d;
        /** null for a column the caller never wrote */
        private final int[][] columns;
        /** one parameter per column, quantised while building */
        private final int[] t;
        private boolean anyT;

        public Builder(int x0, int z0, int w, int d) {
            this.x0 = x0;
            this.z0 = z0;
            this.w = w;
            this.d = d;
            this.columns = new int[w * d][];
            this.t = new int[w * d];
        }

        /**
         * One column. slots are palette indices into the roles the ribbon is built with, -1
         * leaves the band open. Runs of one slot are merged, so the caller does not have to tidy up.
         * {@code pathT} is the parameter along the path, clamped to {@code 0 .. 1}.
         */
        public Builder column(int x, int z, int top, int y0, int[] slots, int[] heights, double pathT) {
            int i = x - x0;
            int j = z - z0;
            if (i < 0 || j < 0 || i >= w || j >= d)
                throw new IllegalArgumentException("ribbon: column " + x + ", " + z + " is outside of the raster");
            if (slots.length != heights.length) throw new IllegalArgumentException("ribbon: a slot per band");

            List<Integer> out = new ArrayList<>();
            out.add(top);
            out.add(y0);
            for (int k = 0; k < slots.length; k++) {
                // Bands of zero or negative height are dropped because the constructor rejects a
                // length below 1.
                if (heights[k] <= 0) continue;
                int n = out.size();
                // n > 2 keeps the top and y0 header from being read as a band. Otherwise a slot
                // equal to top would merge into y0.
                if (n > 2 && out.get(n - 2) == slots[k])
                    // same slot as the band before: extend it
                    out.set(n - 1, out.get(n - 1) + heights[k]);
                else {
                    out.add(slots[k]);
                    out.add(heights[k]);
                }
            }
            // trailing unassigned bands are dropped
            while (out.size() > 2 && out.get(out.size() - 2) == -1) {
                out.removeLast();
                out.removeLast();
            }
            // leading unassigned bands move y0 up to the first assigned band
            while (out.size() > 2 && out.get(2) == -1) {
                // With y0 = 60, a -1 band of 4 and then slot 0 of 3, this gives y0 = 64 and a
                // single band of 3.
                out.set(1, out.get(1) + out.get(3));
                out.remove(2);
                out.remove(2);
            }
            int col = i + w * j;
            // A column with no band left is stored as empty rather than as a bare header.
            columns[col] = out.size() > 2 ? out.stream().mapToInt(Integer::intValue).toArray() : null;
            double tt = Math.max(0, Math.min(1, pathT));
            // The value is clamped and then quantised. 0.25 gives 250000, and 1.5 gives 1_000_000.
            t[col] = (int) Math.round(tt * T_SCALE);
            if (t[col] != 0) anyT = true;
            return this;
        }

        public BRibbon build(int[] roles) {
            int[] offs = new int[w * d + 1];
            int n = 0;
            for (int col = 0; col < columns.length; col++) {
                // Untouched columns take no space in data, so their start and end offsets are
                // equal.
                offs[col] = n;
                if (columns[col] != null) n += columns[col].length;
            }
            offs[columns.length] = n;
            int[] data = new int[n];
            for (int col = 0; col < columns.length; col++)
                if (columns[col] != null)
                    System.arraycopy(columns[col], 0, data, offs[col], columns[col].length);
            // no column with a path parameter: store none
            return new BRibbon(roles, x0, z0, w, d, offs, data, anyT ? t : null);
        }
    }
}
