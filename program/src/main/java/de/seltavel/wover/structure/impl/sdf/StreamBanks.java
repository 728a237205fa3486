package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.structure.api.processors.TerrainPlatformProcessor;
import de.seltavel.wover.structure.api.structures.sdf.SdfBanks;
import de.seltavel.wover.structure.impl.processors.TerrainPlatformShape;
import de.seltavel.wunderlib.math.sdf.Aabb;
import de.seltavel.wunderlib.math.sdf.BStream;
import de.seltavel.wunderlib.math.sdf.BankProfile;
import de.seltavel.wunderlib.math.sdf.Blueprint;
import de.seltavel.wunderlib.math.sdf.GroundProfile;

import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/// Grades the ground beside streams that carry banks into their [BankProfile].
///
/// Dry columns are raised or cut to the bank target off the stream edge;
/// wet columns are left alone.
public final class StreamBanks implements DensityTerm {
    /// The sampling step in blocks.
    public static final int STEP = 4;
    /**
     * XORed into the seed in the constructor, so the noise here is keyed differently from the raw
     * seed that is passed in.
     */
    private static final long SALT = 0x53747265616D4B73L;

    private static final int FILL_MARGIN = 4;

    /**
     * Equals Integer.MIN_VALUE, so the Integer.MIN_VALUE tests in adapted, apply and column test
     * this same marker.
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;

    /**
     * One above Integer.MIN_VALUE, so it never collides with UNKNOWN. The estimate skips both as
     * ground, but only this one raises the no-ground flag.
     */
    private static final int NO_GROUND = -2147483647;

    private final SdfBanks config;
    private final List<BStream.Placed> streams;
    private final long seed;
    private final BoundingBox box;

    /// The coarse [STEP]-grid ([#sampleNatural]): `nx × nz` ground levels,
    /// followed by `nx × nz` ceilings when the raster was sampled
    /// ceiling-aware; `null` without a raster. [UNKNOWN] marks columns that
    /// are not graded, [NO_GROUND] columns without ground.
    private final int @Nullable [] natural;

    /// The raster carries the ceiling half ([#sampleNatural]).
    private final boolean band;

    /**
     * Grid origin in STEP units. floorDiv rounds negatives down, so minX -5 gives -2, which is the
     * sample at x = -8.
     */
    private final int sx0;
    private final int sz0;

    /// Grid dimensions.
    private final int nx;
    private final int nz;

    public StreamBanks(SdfBanks config, Blueprint world, long seed, BoundingBox box, int @Nullable [] natural) {
        this.config = config;
        this.streams = BStream.findWithBanks(world.root());
        this.seed = seed ^ SALT;
        this.box = box;
        this.natural = natural;
        this.sx0 = Math.floorDiv(box.minX(), STEP);
        this.sz0 = Math.floorDiv(box.minZ(), STEP);
        // The +2 leaves one sample past the last cell, so the bilinear corner ix + 1 always
        // exists. For example, minX 0 and maxX 15 give nx 5, with samples 0..16, and x = 15 reads
        // corners 12 and 16. sampleNatural must use the same formula.
        this.nx = Math.floorDiv(box.maxX(), STEP) - this.sx0 + 2;
        this.nz = Math.floorDiv(box.maxZ(), STEP) - this.sz0 + 2;
        // The raster length alone decides whether the ceiling half is present. A length of 2 · nx
        // · nz means levels then ceilings; any length other than that or nx · nz is rejected.
        this.band = natural != null && natural.length == 2 * this.nx * this.nz;
        if (natural != null && natural.length != this.nx * this.nz && !band) {
            throw new IllegalArgumentException("the natural ground raster does not fit the box");
        }
    }

    /// `true` if the tree has a stream with banks.
    public static boolean hasBanks(Blueprint world) {
        return !BStream.findWithBanks(world.root()).isEmpty();
    }

    @Override
    public BoundingBox box() {
        return this.box;
    }

    /// The nearest stream to a column: the piece, its sample, and the world
    /// water and bank levels.
    private record Located(BStream stream, BStream.Near near, double level, double bankLevel) {
        /// The profile target: the bank level for dry columns, the stream
        /// level itself under water.
        double target() {
            // An edge of zero or less counts as under water.
            return this.near.edge() <= 0.0 ? this.level : this.bankLevel;
        }
    }

    /// The search distance around a piece: the reach of its banks.
    private static double reach(BStream s) {
        return s.banks().reach(s.bedThickness());
    }

    /// The nearest stream of the whole tree to the world point; `null` when
    /// none is in reach.
    private static @Nullable Located locate(List<BStream.Placed> streams, int x, int z) {
        // The column centre (x + 0.5) is moved into each piece's local frame. The smallest edge
        // wins, ties keep the earlier piece, and the levels are shifted back by dy into world
        // height.
        Located best = null;
        for (BStream.Placed p : streams) {
            BStream.Near n = p.stream()
                .nearest(x + 0.5 - p.dx(), z + 0.5 - p.dz(), reach(p.stream()));
            if (n != null && (best == null || n.edge() < best.near.edge())) {
                best = new Located(p.stream(), n, n.level() + p.dy(), n.bank() + p.dy());
            }
        }
        return best;
    }

    /// Smooth value noise plus some jitter, clamped to `[-1, 1]`.
    private double noise(int x, int z) {
        double smooth = 2.0 * TerrainPlatformShape.vnoise01(x, z, this.seed + 1, 6.0) - 1.0;
        double jitter = 2.0 * TerrainPlatformShape.hash01(x, z, this.seed + 3) - 1.0;
        // The jitter weighs a quarter, and the clamp catches any overshoot: 0.9 + 0.25 · 0.8 = 1.1
        // becomes 1.0.
        return Math.clamp(smooth + 0.25 * jitter, -1.0, 1.0);
    }

    // -------------------------------------------------------------------------
    // Raster feed
    // -------------------------------------------------------------------------

    /// The box the bank grading may touch: `shapeBox` grown around every
    /// sampled column near a stream whose natural ground the banks can reach,
    /// clipped to `limit` (when given) and to `minY..maxY`.
    public static BoundingBox predict(
        Blueprint world,
        BoundingBox shapeBox,
        IntBinaryOperator natural,
        @Nullable BoundingBox limit,
        int minY,
        int maxY
    ) {
        List<BStream.Placed> streams = BStream.findWithBanks(world.root());
        // Without banked streams the shape box is returned unchanged.
        if (streams.isEmpty()) {
            return shapeBox;
        }
        int x0 = shapeBox.minX(), z0 = shapeBox.minZ();
        int x1 = shapeBox.maxX(), z1 = shapeBox.maxZ();
        int y0 = shapeBox.minY(), y1 = shapeBox.maxY();
        int cell = STEP - 1; // half-open extent of a sample cell
        for (BStream.Placed p : streams) {
            Aabb local = p.stream().bounds(0.0);
            // One extra STEP, so grid samples up to a cell beyond the bank reach are still tested.
            double reach = reach(p.stream()) + STEP;
            int ax = (int) Math.floor(local.minX() + p.dx() - reach);
            int bx = (int) Math.ceil(local.maxX() + p.dx() + reach);
            int az = (int) Math.floor(local.minZ() + p.dz() - reach);
            int bz = (int) Math.ceil(local.maxZ() + p.dz() + reach);
            // Clipping to limit here only narrows which samples are visited; the result is clamped
            // again after the loop.
            if (limit != null) {
                ax = Math.max(ax, limit.minX());
                bx = Math.min(bx, limit.maxX());
                az = Math.max(az, limit.minZ());
                bz = Math.min(bz, limit.maxZ());
            }
            BankProfile bank = p.stream().banks();
            GroundProfile gp = bank.effective(p.stream().bedThickness());
            for (int sx = Math.floorDiv(ax, STEP); sx <= Math.floorDiv(bx, STEP); sx++) {
                for (int sz = Math.floorDiv(az, STEP); sz <= Math.floorDiv(bz, STEP); sz++) {
                    int x = sx * STEP;
                    int z = sz * STEP;
                    BStream.Near n = p.stream().nearest(x + 0.5 - p.dx(), z + 0.5 - p.dz(), reach);
                    if (n == null) {
                        continue;
                    }
                    int g = natural.applyAsInt(x, z);
                    if (g == UNKNOWN) {
                        continue;
                    }
                    double level = n.bank() + p.dy();
                    double h = level + 1.0;
                    // A dry sample is kept only if its edge, less one STEP, lies within the
                    // profile reach for the height gap plus 2. Wet samples (edge zero or less) are
                    // always kept.
                    if (n.edge() > 0 && n.edge() - STEP > gp.reachFor(Math.abs(g - h) + 2.0)) {
                        continue; // dry land beyond what the bank profile reaches
                    }
                    // Vertical margins are 6 below the lower of ground and bank level, and 5 above
                    // the higher of ground and bank level + 1. Each kept sample widens x and z by
                    // cell, 3 blocks either side.
                    y0 = Math.min(y0, (int) Math.min(g, level) - 6);
                    y1 = Math.max(y1, (int) Math.max(g, h) + 5);
                    x0 = Math.min(x0, x - cell);
                    z0 = Math.min(z0, z - cell);
                    x1 = Math.max(x1, x + cell);
                    z1 = Math.max(z1, z + cell);
                }
            }
        }
        if (limit != null) {
            // Keep the box inside the limit, but never smaller than the shape box.
            x0 = Math.max(x0, Math.min(limit.minX(), shapeBox.minX()));
            z0 = Math.max(z0, Math.min(limit.minZ(), shapeBox.minZ()));
            x1 = Math.min(x1, Math.max(limit.maxX(), shapeBox.maxX()));
            z1 = Math.min(z1, Math.max(limit.maxZ(), shapeBox.maxZ()));
        }
        // The y range is clipped to minY..maxY last, after the x and z clamp.
        return new BoundingBox(
            x0,
            Math.max(y0, minY),
            z0,
            x1,
            Math.min(y1, maxY),
            z1
        );
    }

    /// Samples the `STEP`-grid of natural ground levels over `box`; whether a
    /// piece is within reach of a sample is passed on to [DensityGround#sample].
    public static int[] sampleNatural(Blueprint world, BoundingBox box, IntBinaryOperator natural) {
        return sampleNatural(world, box, natural, null);
    }

    /// The ceiling-aware sampling: with `ceiling` the raster is `2 · nx · nz`
    /// long — levels, then ceilings.
    public static int[] sampleNatural(
        Blueprint world,
        BoundingBox box,
        IntBinaryOperator natural,
        @Nullable IntBinaryOperator ceiling
    ) {
        List<BStream.Placed> streams = BStream.findWithBanks(world.root());
        int sx0 = Math.floorDiv(box.minX(), STEP);
        int sz0 = Math.floorDiv(box.minZ(), STEP);
        // Same dimensions as the constructor, so the returned array passes its length check for
        // the same box.
        int nx = Math.floorDiv(box.maxX(), STEP) - sx0 + 2;
        int nz = Math.floorDiv(box.maxZ(), STEP) - sz0 + 2;
        int n = nx * nz;
        int[] out = new int[ceiling == null ? n : 2 * n];
        for (int ix = 0; ix < nx; ix++) {
            for (int iz = 0; iz < nz; iz++) {
                int x = (sx0 + ix) * STEP;
                int z = (sz0 + iz) * STEP;
                boolean near = false;
                for (BStream.Placed p : streams) {
                    // Near uses reach + 8, wider than the reach that locate searches, so samples
                    // just beyond the graded columns are still marked near.
                    if (p.stream().nearest(x + 0.5 - p.dx(), z + 0.5 - p.dz(), reach(p.stream()) + 8.0) != null) {
                        near = true;
                        break;
                    }
                }
                // The slot is ix · nz + iz; n is passed along so the ceiling half starts at offset
                // n.
                DensityGround.sample(out, n, ix * nz + iz, near, natural, ceiling, x, z);
            }
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // Column
    // -------------------------------------------------------------------------

    /// The grid estimate at a column: the natural level bilinearly
    /// interpolated over the known corners. Fills `range` with the lowest and
    /// highest known corner, the weighted roughness, a flag (`1`) when a
    /// weighted corner has no ground, and the lowest ceiling of the corners.
    /// Returns `NaN` when no weighted corner is known.
    private double estimate(int x, int z, double[] range) {
        // The cell of the column and its fraction within it. With STEP 4, fx and fz lie in
        // 0..0.75; for example, x 6 with sx0 0 gives ix 1 and fx 0.5.
        int ix = Math.floorDiv(x, STEP) - this.sx0;
        int iz = Math.floorDiv(z, STEP) - this.sz0;
        double fx = (x - (this.sx0 + ix) * STEP) / (double) STEP;
        double fz = (z - (this.sz0 + iz) * STEP) / (double) STEP;
        double sum = 0.0;
        double weights = 0.0;
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        double rough = 0.0;
        double ceil = Double.MAX_VALUE;
        range[3] = 0.0;
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                // Reads ix + 1 and iz + 1, which exist only for columns inside box; column checks
                // that before calling.
                int h = this.natural[(ix + a) * this.nz + iz + b];
                double w = (a == 0 ? 1.0 - fx : fx) * (b == 0 ? 1.0 - fz : fz);
                // Only a NO_GROUND corner with positive weight sets the flag. At fx 0 the far
                // corners weigh 0 and cannot set it.
                if (h == NO_GROUND && w > 0.0) {
                    range[3] = 1.0;
                }
                if (h == UNKNOWN || h == NO_GROUND) {
                    continue; // no ground at this corner
                }
                if (this.band) {
                    // The ceiling half is offset by nx · nz. The ceiling, low and high take every
                    // known corner, including corners of weight 0.
                    ceil = Math.min(ceil, this.natural[this.nx * this.nz + (ix + a) * this.nz + iz + b]);
                }
                low = Math.min(low, h);
                high = Math.max(high, h);
                if (w <= 0) {
                    continue;
                }
                sum += w * h;
                weights += w;
                rough += w * roughness(ix + a, iz + b, h);
            }
        }
        // With no known corner, low and high keep their extreme start values and NaN is returned;
        // column rejects that before using them.
        range[0] = low;
        range[1] = high;
        range[2] = weights > 0.0 ? rough / weights : 0.0;
        range[4] = ceil;
        return weights > 0.0 ? sum / weights : Double.NaN;
    }

    /// The roughness at a grid cell: the largest natural-level difference to
    /// a known 4-neighbor.
    private double roughness(int ix, int iz, int h) {
        double r = 0.0;
        for (int[] d : new int[][]{ {1, 0}, {-1, 0}, {0, 1}, {0, -1} }) {
            int a = ix + d[0];
            int b = iz + d[1];
            // Neighbours outside the grid or without known ground are skipped; a cell with none of
            // them has roughness 0.
            if (a < 0 || b < 0 || a >= this.nx || b >= this.nz) {
                continue;
            }
            int n = this.natural[a * this.nz + b];
            if (n != UNKNOWN && n != NO_GROUND) {
                r = Math.max(r, Math.abs(n - h));
            }
        }
        return r;
    }

    @Override
    public DensityGround.@Nullable Column column(int x, int z) {
        // Returns null outside box or without a raster, since estimate indexes the grid from the
        // box origin.
        if (this.natural == null || x < this.box.minX() || x > this.box.maxX()
            || z < this.box.minZ() || z > this.box.maxZ()) {
            return null;
        }
        Located l = locate(this.streams, x, z);
        if (l == null) {
            return null;
        }
        double[] range = new double[5];
        double g = estimate(x, z, range);
        // A weighted NO_GROUND corner rejects the column even when other corners are known.
        if (Double.isNaN(g) || range[3] != 0.0) {
            return null; // no reliable ground at the column
        }
        BankProfile bank = l.stream.banks();
        double bed = l.stream.bedThickness();
        double level = l.target();
        double edge = l.near.edge();
        int surface = bank.target(level, g, edge, bed, noise(x, z));
        if (surface == UNKNOWN) {
            return null;
        }
        // With a ceiling raster the surface stays below the ceiling.
        int ceiling = this.band && range[4] < Double.MAX_VALUE ? (int) range[4] : Integer.MAX_VALUE;
        if (this.band) {
            surface = Math.min(surface, ceiling - 1);
        }
        // Rough ground fades the weight out between 4 and 10 blocks of relief,
        // except on the flat part of the bank.
        double t = Math.clamp((range[2] - 4.0) / 6.0, 0.0, 1.0);
        // Relief 7 gives t 0.5 and a factor of 0.5; relief of 10 or more drops the weight to 0.
        double weight = bank.weight(level, g, edge, bed)
            * (edge <= bank.effective(bed).flat() ? 1.0 : 1.0 - t * t * (3.0 - 2.0 * t));
        // The negated test also rejects a NaN weight.
        if (!(weight > 0.0)) {
            return null;
        }
        // The column extent: raised columns reach down below the lowest corner,
        // cut columns start just below the target.
        int floor = surface > g ? (int) Math.floor(Math.min(g, range[0])) - 4 : surface - 2;
        int bottom = floor;
        // Up to the target or the highest corner, capped below the ceiling.
        int top = (int) Math.min((long) Math.ceil(Math.max(surface, range[1])) + 4, this.band ? ceiling - 1L : Long.MAX_VALUE);
        return new DensityGround.Column(surface, bottom, top, weight, this.config.densityStrength());
    }

    /// The graded surface for a column whose natural surface is known.
    public int adapted(int x, int z, int natural) {
        return adapted(x, z, natural, Integer.MIN_VALUE);
    }

    /// The graded surface for a column whose natural surface is known;
    /// `ceiling` caps the result when it is not [Integer#MIN_VALUE].
    public int adapted(int x, int z, int natural, int ceiling) {
        // UNKNOWN passes through unchanged, as does a column out of every stream's reach or one
        // without a profile target.
        if (natural == UNKNOWN) {
            return natural;
        }
        Located l = locate(this.streams, x, z);
        if (l == null) {
            return natural;
        }
        BankProfile bank = l.stream.banks();
        double bed = l.stream.bedThickness();
        double level = l.target();
        double edge = l.near.edge();
        int surface = bank.target(level, natural, edge, bed, noise(x, z));
        if (surface == UNKNOWN) {
            return natural;
        }
        if (ceiling != Integer.MIN_VALUE) {
            surface = Math.min(surface, ceiling - 1); // a ceiling caps the bank
        }
        if (this.config.mode().usesBlocks()) {
            // Block mode does not blend: wet columns keep their level, dry ones take the target.
            return edge <= 0.0 ? natural : surface;
        }
        // Blends by the profile weight: natural 60, target 64 and weight 0.5 give 62.
        return (int) Math.round(natural + bank.weight(level, natural, edge, bed) * (surface - natural));
    }

    /// Grades the dry bank columns in `area` on a [GroundLevel].
    /// Returns the number of changed columns.
    public int apply(GroundLevel level, BoundingBox area) {
        int changed = 0;
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                if (column(level, x, z)) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /// Grades the dry bank columns in `area` between the given `floor` and
    /// `ceiling` levels via [GroundAdapter#writeBand]; columns where either is
    /// [Integer#MIN_VALUE] are skipped. Returns the number of changed columns.
    public int apply(GroundLevel level, BoundingBox area, IntBinaryOperator floor, IntBinaryOperator ceiling) {
        int changed = 0;
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                // Columns without a floor are skipped before the stream search; wet columns and
                // columns without a ceiling are skipped after it.
                int f = floor.applyAsInt(x, z);
                if (f == Integer.MIN_VALUE) {
                    continue;
                }
                Located l = locate(this.streams, x, z);
                if (l == null || l.near.edge() <= 0.0) {
                    continue;
                }
                int c = ceiling.applyAsInt(x, z);
                if (c == Integer.MIN_VALUE) {
                    continue;
                }
                int target = l.stream.banks()
                    .target(l.target(), f, l.near.edge(), l.stream.bedThickness(), this.noise(x, z));
                if (target == Integer.MIN_VALUE) {
                    continue;
                }
                // Keep the bank below the ceiling.
                target = Math.min(target, c - 1);
                if (GroundAdapter.writeBand(
                    level,
                    x,
                    z,
                    f,
                    target,
                    c,
                    StreamBanks::blocks
                )) {
                    changed++;
                }
            }
        }
        return changed;
    }

    private boolean column(GroundLevel level, int x, int z) {
        Located l = locate(this.streams, x, z);
        if (l == null || l.near.edge() <= 0.0) {
            // Wet columns are not graded here.
            return false;
        }
        BankProfile bank = l.stream.banks();
        double bed = l.stream.bedThickness();
        double level0 = l.target();
        double edge = l.near.edge();
        // The scan is bounded by both the level heights and the box heights.
        int top = Math.min(level.maxY(), this.box.maxY());
        int bottom = Math.max(level.minY(), this.box.minY());
        int g = Integer.MIN_VALUE;
        BlockState surface = null;
        // Scan down past air, fluids, snow, trees and plants to the ground;
        // a column that is solid right at the top is left alone.
        for (int y = top; y >= bottom; y--) {
            BlockState state = level.get(x, y, z);
            if (state.isAir() || !state.getFluidState().isEmpty() || state.is(Blocks.SNOW)
                || LooseBlocks.isTreePart(state) || GroundAdapter.isPlant(state)) {
                continue;
            }
            // A solid block at top means the ground may go on above the scanned range, so its
            // surface is unknown.
            if (y == top) {
                return false;
            }
            g = y;
            surface = state;
            break;
        }
        if (g == Integer.MIN_VALUE) {
            return false;
        }
        int surfaceY = g + 1; // the surface stands above the last ground block
        int target = bank.target(level0, surfaceY, edge, bed, this.noise(x, z));
        // No block is touched when the profile has no target or the target equals the current
        // surface.
        if (target == Integer.MIN_VALUE || target == surfaceY) {
            return false;
        }
        if (target > surfaceY) {
            // Build up: fill material, the top block on the surface, then clear
            // trees and plants above the new surface.
            BlockState below = level.get(x, g - 1, z);
            TerrainPlatformProcessor.FillBlocks blocks = blocks(surface, below);
            // With g 62 and target 66, blocks 63 and 64 get the under block and 65 gets the top
            // block.
            for (int y = surfaceY; y < target; y++) {
                level.set(x, y, z, y == target - 1 ? blocks.top() : blocks.under());
            }
            GroundAdapter.clearTrees(level, x, z, target);
            LooseBlocks.clearPlantAbove(level, x, target, z, level.maxY(), false);
            return true;
        }
        // Cut down, but only when no fluid stands from the target up.
        for (int y = target; y <= top; y++) {
            // Any fluid in target..top aborts before anything is cut, so the column is either cut
            // whole or left as it was.
            if (!level.get(x, y, z).getFluidState().isEmpty()) {
                return false;
            }
        }
        GroundAdapter.cut(level, x, z, target, top);
        GroundAdapter.clearTrees(level, x, z, top + 1);
        // Read after the cut: the block two below the target, under the new top ground block.
        BlockState below = level.get(x, target - 2, z);
        TerrainPlatformProcessor.FillBlocks blocks = blocks(surface, below);
        // Give the new top ground block the surface material.
        if (target - 1 >= level.minY() && GroundAdapter.isGround(level.get(x, target - 1, z))
            && !level.get(x, target - 1, z).equals(blocks.top())) {
            level.set(x, target - 1, z, blocks.top());
        }
        return true;
    }

    private static TerrainPlatformProcessor.FillBlocks blocks(@Nullable BlockState surface, @Nullable BlockState below) {
        // A missing or non-ground surface falls back to GRASS, and a non-ground block below reuses
        // the top block. defaultBlockState drops the properties of both states.
        if (surface == null || !GroundAdapter.isGround(surface)) {
            return TerrainPlatformProcessor.FillBlocks.GRASS;
        }
        BlockState top = surface.getBlock().defaultBlockState();
        BlockState under = below != null && GroundAdapter.isGround(below)
            ? below.getBlock().defaultBlockState()
            : top;
        return new TerrainPlatformProcessor.FillBlocks(top, under);
    }
}
