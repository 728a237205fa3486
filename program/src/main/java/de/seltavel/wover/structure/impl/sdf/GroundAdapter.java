package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.structure.api.processors.TerrainPlatformProcessor;
import de.seltavel.wover.structure.api.structures.sdf.SdfGround;
import de.seltavel.wover.structure.impl.processors.TerrainPlatformShape;
import de.seltavel.wunderlib.math.sdf.GroundProfile;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Makes a {@link SdfGround} structure stand on the world terrain: per column it finds the
 * real surface and fills or cuts it to the profile's
 * {@linkplain GroundProfile#surfaceY target}. Tree parts are not treated as terrain.
 *
 * <p>{@link #adapted(int, int, int)} is the estimate {@link GroundBounds} sizes the piece
 * with; it runs the same decision as {@link #column}, minus the look at the real surface.
 */
public final class GroundAdapter {
    private static final long SALT = 5144328365041345633L;
    private static final int TREE_HEIGHT = 48;

    private final SdfGround config;
    private final GroundField field;
    private final int platform;
    private final long seed;

    public GroundAdapter(SdfGround config, GroundField field, int platform, long seed) {
        this.config = config;
        this.field = field;
        this.platform = platform;
        // Noise is drawn from seed ^ SALT, so the same world seed gives a different pattern here
        // than from the raw seed.
        this.seed = seed ^ SALT;
    }

    /** Per-column symmetric noise in {@code [-1, 1]}, stable per position and seed. */
    double noise(int x, int z) {
        // Smooth value noise plus a small per-column jitter.
        double smooth = 2.0 * TerrainPlatformShape.vnoise01(x, z, seed + 1, config.noiseScale()) - 1.0;
        double jitter = 2.0 * TerrainPlatformShape.hash01(x, z, seed + 3) - 1.0;
        // Jitter is weighted 0.25, so the sum spans [-1.25, 1.25] before the clamp; e.g. smooth
        // 0.9 plus 0.25 * 0.8 gives 1.1, clamped to 1.0.
        return Math.clamp(smooth + 0.25 * jitter, -1.0, 1.0);
    }

    /**
     * The skirt's extent at one column: {@code reach.max}, thinned by noise so the
     * silhouette is ragged instead of a circle. Kept at least one block above {@code flat}.
     */
    double extent(int x, int z) {
        GroundProfile gp = config.profile();
        // E.g. flat 3, reach.max 10, reachNoise 4 and noise 0.5 give 3 + 10 - 2 = 11. The noise
        // scale is never below 6.
        var e = gp.flat() + gp.reach().max() - config.reachNoise()
            * TerrainPlatformShape.vnoise01(x, z, seed + 2, Math.max(config.noiseScale(), 6.0));
        // A reachNoise larger than reach.max would pull the extent onto or inside flat; the floor
        // keeps it at flat + 1.
        return Math.max(e, gp.flat() + 1);
    }

    /** Adapts every column of the box; returns how many columns were changed. */
    public int apply(GroundLevel level, BoundingBox box) {
        int changed = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                if (column(level, x, z)) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Adapts every column of the box between a known floor and ceiling.
     *
     * <p>{@code floors} gives the floor height per column, {@code ceilings} the height the
     * writes must stay below. Both return {@link Integer#MIN_VALUE} where there is no
     * answer; such columns are skipped. Returns how many columns were changed.
     */
    public int apply(GroundLevel level, BoundingBox box, IntBinaryOperator floors, IntBinaryOperator ceilings) {
        int changed = 0;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                int floor = floors.applyAsInt(x, z);
                if (floor == Integer.MIN_VALUE) {
                    continue;
                }
                int ceiling = ceilings.applyAsInt(x, z);
                int raw = bandTarget(x, z, floor, ceiling);
                if (raw != Integer.MIN_VALUE && writeBand(level, x, z, floor, raw, ceiling, this::blocks)) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * The target height of a column between {@code floor} and {@code ceiling}, or
     * {@link Integer#MIN_VALUE} where the column is out of reach or outside the height band.
     * Shared by {@link #apply} and {@link #adapted} so the bounding box is sized against
     * exactly what is written.
     */
    private int bandTarget(int x, int z, int floor, int ceiling) {
        if (floor == Integer.MIN_VALUE || ceiling == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        GroundProfile gp = config.profile();
        double d = field.distance(x, z);
        // The negated test also rejects a NaN distance.
        if (!(d <= gp.maxReach())) return Integer.MIN_VALUE;

        // The ground block sits right below the floor; it must lie within the height band.
        int groundY = floor - 1;
        // The ground block may lie from platform - 1 - maxDepth up to platform + maxHeight - 1;
        // e.g. platform 64, maxHeight 8, maxDepth 4 allow 59..71.
        if (groundY >= platform + config.maxHeight() || groundY < platform - 1 - config.maxDepth()) {
            return Integer.MIN_VALUE;
        }

        // Never reach into the ceiling.
        return Math.min(target(x, z, floor, d, d <= gp.flat()), ceiling - 1);
    }

    /**
     * Fills or cuts one column from {@code floor} to {@code target}, staying below
     * {@code ceiling}. Returns whether anything was changed.
     */
    static boolean writeBand(
        GroundLevel level, int x, int z, int floor, int target, int ceiling, FillSource blocks
    ) {
        if (target == floor) return false;
        // The surface is read before any write, so cuts still pick their material from the
        // original ground; below minY the fill source gets null.
        BlockState surface = floor - 1 >= level.minY() ? level.get(x, floor - 1, z) : null;

        if (target > floor) {
            BlockState below = floor - 2 >= level.minY() ? level.get(x, floor - 2, z) : null;
            var fill = blocks.of(surface, below);
            // Remember what was at the new top before it gets buried.
            BlockState buried = level.get(x, target - 1, z);
            for (int y = Math.max(floor, level.minY()); y < target && y <= level.maxY(); y++) {
                level.set(x, y, z, y == target - 1 ? fill.top() : fill.under());
            }
            // If a non-ground block was buried, clear what stood on top of it.
            if (!buried.isAir() && !isGround(buried)) {
                // Starts at target, the first row above the buried block.
                clearOnFloor(level, x, target, z, Math.min(level.maxY(), ceiling - 1));
            }
            return true;
        }

        // Cutting into fluid is refused.
        int lo = Math.max(target, level.minY());
        // The fluid scan covers the whole column up to the ceiling before anything is changed, so
        // a refused cut leaves the column untouched.
        for (int y = lo; y < ceiling && y <= level.maxY(); y++) {
            if (!level.get(x, y, z).getFluidState().isEmpty()) return false;
        }
        for (int y = lo; y < floor && y <= level.maxY(); y++) {
            if (!level.get(x, y, z).isAir()) {
                level.set(x, y, z, Blocks.AIR.defaultBlockState());
            }
        }
        // Whatever stood on the old floor would now float above the cut.
        clearOnFloor(level, x, floor, z, Math.min(level.maxY(), ceiling - 1));

        // Dress the new surface with the fill's top block.
        if (target - 1 >= level.minY()) {
            BlockState below = target - 2 >= level.minY() ? level.get(x, target - 2, z) : null;
            // The material comes from the original surface and the block that now lies under the
            // new top.
            BlockState top = blocks.of(surface, below).top();
            BlockState now = level.get(x, target - 1, z);
            // Only ground is redressed; a plant, fluid or air at the new top is left as is.
            if (isGround(now) && !now.equals(top)) {
                level.set(x, target - 1, z, top);
            }
        }
        return true;
    }

    /**
     * Clears a run of one non-ground block type standing at {@code y} and above, up to
     * {@code maxY}.
     */
    static void clearOnFloor(GroundLevel level, int x, int y, int z, int maxY) {
        // Tracks the block type of the run; null until the first block is seen.
        Block on = null;
        for (; y <= maxY; y++) {
            BlockState state = level.get(x, y, z);
            // Stop at air, ground or liquid.
            if (state.isAir() || isGround(state) || state.getBlock() instanceof LiquidBlock) return;
            // The run ends where the block type changes.
            if (on == null) {
                on = state.getBlock();
            } else if (state.getBlock() != on) {
                return;
            }
            // Replaced by its fluid, so a waterlogged block keeps its water.
            level.set(x, y, z, state.getFluidState().createLegacyBlock());
        }
    }

    /**
     * A block the terrain is allowed to be made of: a collidable full cube without fluid
     * that is not a log.
     */
    static boolean isGround(BlockState state) {
        // The shape is taken without world context, so only the state itself decides.
        return state.getFluidState().isEmpty()
            && !state.is(BlockTags.LOGS)
            && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** A replaceable block or one without collision, such as plants and litter. */
    static boolean isPlant(BlockState state) {
        return state.canBeReplaced()
            || state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    /** Adapts one column; returns whether anything was changed. */
    private boolean column(GroundLevel level, int x, int z) {
        GroundProfile gp = config.profile();
        double d = field.distance(x, z);
        if (!(d <= gp.maxReach())) return false;
        boolean onPlatform = d <= gp.flat();

        // The band top is inclusive and never above the level.
        int top = Math.min(level.maxY(), platform + config.maxHeight());
        int bottom = Math.max(level.minY(), platform - 1 - config.maxDepth());

        // Find the real ground within the height band.
        int groundY = Integer.MIN_VALUE;
        BlockState surface = null;
        // Scans downwards; the first ground block found is the surface.
        for (int y = top; y >= bottom; y--) {
            BlockState b = level.get(x, y, z);
            // Air, fluids, snow layers, tree parts and plants are not ground.
            if (b.isAir() || !b.getFluidState().isEmpty() || b.is(Blocks.SNOW)
                || LooseBlocks.isTreePart(b) || isPlant(b)) continue;

            // Ground reaching up to the top of the band is left alone.
            if (y == top) return false;

            groundY = y;
            surface = b;
            break;
        }

        if (groundY == Integer.MIN_VALUE) {
            // No ground within the band: only the platform gets a floating island.
            if (!onPlatform) return false;
            // With no ground anywhere in the band the platform column is always changed.
            island(level, x, z);
            return true;
        }

        // The ground block sits at groundY; the column target is compared to the first
        // air above it.
        int g = groundY + 1;
        int target = target(x, z, g, d, onPlatform);
        if (target == g) return false;

        if (target > g) {
            // Fill up to the target.
            BlockState below = level.get(x, g - 2, z);
            var fill = blocks(surface, below);
            // Fills g..target - 1; the top block goes in the highest row.
            for (int y = g; y < target; y++) {
                level.set(x, y, z, y == target - 1 ? fill.top() : fill.under());
            }
            // Tree parts above the new top would hang unsupported, so they are removed before
            // plants are cleared.
            clearTrees(level, x, z, target);
            LooseBlocks.clearPlantAbove(level, x, target, z, level.maxY(), false);
            return true;
        }

        // Cut down to the target; refused where the column holds fluid.
        for (int y = target; y <= top; y++) {
            if (!level.get(x, y, z).getFluidState().isEmpty()) return false;
        }
        cut(level, x, z, target, top);
        // cut already handled target..top, so tree parts are cleared from above the band.
        clearTrees(level, x, z, top + 1);
        BlockState below = level.get(x, target - 2, z);
        var mat = blocks(surface, below);
        // Dress the new surface only where ground remains.
        if (target - 1 >= level.minY() && isGround(level.get(x, target - 1, z))
            && !level.get(x, target - 1, z).equals(mat.top())) {
            level.set(x, target - 1, z, mat.top());
        }
        return true;
    }

    private int target(int x, int z, int g, double d, boolean onPlatform) {
        if (onPlatform) {
            // The platform plane is the first air row, so its ground top sits at platform - 1.
            return platform;
        }
        GroundProfile gp = config.profile();
        return gp.surfaceY(platform, g, d, extent(x, z), noise(x, z));
    }

    /**
     * The adapted ground height of one column for a given natural height — the estimate
     * {@link GroundBounds} sizes the piece with. Returns {@code natural} where the column is
     * untouched.
     */
    public int adapted(int x, int z, int natural) {
        return adapted(x, z, natural, Integer.MIN_VALUE);
    }

    /**
     * {@link #adapted(int, int, int)} with a {@code ceiling}: then it answers what
     * {@link #apply}'s band variant would write.
     */
    public int adapted(int x, int z, int natural, int ceiling) {
        // A column without a natural height passes through unchanged.
        if (natural == Integer.MIN_VALUE) return natural;
        if (ceiling != Integer.MIN_VALUE) {
            int t = bandTarget(x, z, natural, ceiling);
            return t == Integer.MIN_VALUE ? natural : t;
        }
        GroundProfile gp = config.profile();
        double d = field.distance(x, z);
        if (!(d <= gp.maxReach())) return natural;
        boolean onPlatform = d <= gp.flat();

        // natural is the first air row; g is the ground block beneath it, as in column.
        int g = natural - 1;
        // Ground at or above the band's top is left untouched, as in column.
        if (g >= platform + config.maxHeight()) return natural;
        if (g < platform - 1 - config.maxDepth()) {
            // No ground within the band: column gives the platform an island and leaves the rest
            // alone.
            return onPlatform ? platform : natural;
        }
        // target takes the first air row, the same value column passes.
        return target(x, z, natural, d, onPlatform);
    }

    /**
     * Fill material: the configured pair when present, otherwise the real ground blocks
     * at the site, and the fallback when the surface is no ground.
     */
    private TerrainPlatformProcessor.FillBlocks blocks(@Nullable BlockState surface, @Nullable BlockState below) {
        if (config.material().isPresent()) return config.material().get();
        if (surface != null && isGround(surface)) {
            BlockState top = surface.getBlock().defaultBlockState();
            // Without ground below, the surface block is used for the under layer too.
            BlockState under = below != null && isGround(below) ? below.getBlock().defaultBlockState() : top;
            return new TerrainPlatformProcessor.FillBlocks(top, under);
        }
        return config.fallback();
    }

    /**
     * Clears every non-air block from {@code from} to {@code to}; tree parts are kept when
     * the level spares trees.
     */
    static void cut(GroundLevel level, int x, int z, int from, int to) {
        boolean spare = level.sparesTrees();
        for (int y = from; y <= to; y++) {
            BlockState state = level.get(x, y, z);
            // && binds tighter than ||: tree parts are skipped only when the level spares trees.
            if (state.isAir() || spare && LooseBlocks.isTreePart(state)) continue;
            level.set(x, y, z, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Removes tree parts from {@code from} up to {@link #TREE_HEIGHT} blocks above it,
     * unless the level spares trees.
     */
    static void clearTrees(GroundLevel level, int x, int z, int from) {
        if (level.sparesTrees()) return;
        // Clears up to TREE_HEIGHT rows above from, inclusive, never past maxY.
        int end = Math.min(level.maxY(), from + TREE_HEIGHT);
        for (int y = from; y <= end; y++) {
            if (!LooseBlocks.isTreePart(level.get(x, y, z))) continue;
            level.set(x, y, z, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * A floating segment under the platform with a tapered thickness: the fill's top and
     * under blocks first, then the underside material. The fill is the configured material,
     * falling back to the ground fallback.
     */
    private void island(GroundLevel level, int x, int z) {
        double inward = field.inward(x, z);
        int thickness = config.underside().taper().thickness(inward, noise(x, z));

        TerrainPlatformProcessor.FillBlocks crust = config.material().orElse(config.fallback());
        for (int i = 0; i < thickness; i++) {
            int y = platform - 1 - i;
            if (y < level.minY()) break;
            // Layers from the top: i 0 is the top block, 1 and 2 the under block, 3 and deeper the
            // underside material; e.g. thickness 5 fills platform - 1 down to platform - 5.
            level.set(x, y, z, i == 0 ? crust.top() : i < 3 ? crust.under() : config.underside().material());
        }
    }

    /** Picks the fill blocks from the surface block and the block below it. */
    @FunctionalInterface
    interface FillSource {
        TerrainPlatformProcessor.FillBlocks of(@Nullable BlockState surface, @Nullable BlockState below);
    }
}
