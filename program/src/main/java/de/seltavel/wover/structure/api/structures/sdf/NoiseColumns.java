package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A cached, column-at-a-time view of the base noise terrain, as returned by
 * {@link ChunkGenerator#getBaseColumn}.
 */
public final class NoiseColumns {
    /**
     * Compact classification of one cell.
     */
    public static final byte AIR = 0, FLUID = 1, SOLID = 2;

    /**
     * A vertical slice of block classifications, by absolute y.
     */
    @FunctionalInterface
    public interface Column {
        byte kind(int y);

        default boolean solid(int y) {
            return kind(y) == SOLID;
        }
    }

    /** Reads a column that is not already cached. */
    @FunctionalInterface
    public interface Source {
        Column read(int x, int z);
    }

    /**
     * What a free cell must be to read as floor.
     */
    public enum Free implements StringRepresentable {
        AIR("air"),
        AIR_OR_FLUID("air_or_fluid"),
        FLUID("fluid");

        public static final Codec<Free> CODEC = StringRepresentable.fromEnum(Free::values);

        private final String name;

        Free(String name) {
            this.name = name;
        }

        public boolean test(byte kind) {
            return switch (this) {
                case AIR -> kind == NoiseColumns.AIR;
                case AIR_OR_FLUID -> kind != SOLID;
                case FLUID -> kind == NoiseColumns.FLUID;
            };
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    // Cleared when full rather than evicting by age.
    private static final int MAX_CACHED = 16384;
    private final Source source;
    private final Long2ObjectOpenHashMap<Column> cache = new Long2ObjectOpenHashMap<>();

    private int reads;

    public NoiseColumns(Source source) {
        this.source = source;
    }

    public NoiseColumns(ChunkGenerator generator, LevelHeightAccessor heights, RandomState randomState) {
        this((x, z) -> classify(generator.getBaseColumn(x, z, heights, randomState),
                heights.getMinY(),
                heights.getMaxY()));
    }

    /** The classification of one block, as the columns store it. */
    public static byte kind(BlockState state) {
        // Fluid is checked first, so any state carrying a fluid, such as a waterlogged block,
        // counts as FLUID, not SOLID.
        if (!state.getFluidState().isEmpty()) return FLUID;
        return state.isAir() ? AIR : SOLID;
    }

    // Cells outside [minY, maxY] read as air.
    private static Column classify(NoiseColumn column, int minY, int maxY) {
        // Both bounds are inclusive: minY 0 and maxY 3 store four cells.
        byte[] kinds = new byte[maxY - minY + 1];
        for (int y = minY; y <= maxY; y++) {
            kinds[y - minY] = kind(column.getBlock(y));
        }
        // Out-of-range cells read as air, so a floor test at minY sees air below it and never
        // matches.
        return y -> y < minY || y > maxY ? AIR : kinds[y - minY];
    }

    /** The column at {@code x}, {@code z}, read through the cache. */
    public Column column(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Column c = cache.get(key);
        if (c == null) {
            // Columns already handed out stay usable after the clear. A later re-read of the same
            // column counts again in reads.
            if (cache.size() >= MAX_CACHED) cache.clear();
            c = source.read(x, z);
            reads++;
            cache.put(key, c);
        }
        return c;
    }

    /** How many columns were read from the source. */
    public int reads() {
        return reads;
    }

    // --- floor semantics -----------------------------------------------------------------
    //
    // A floor is the y of a free cell (of the requested kind) resting directly on solid ground.

    public static boolean isFloor(Column c, int y, Free free) {
        return c.kind(y - 1) == SOLID && free.test(c.kind(y));
    }

    /**
     * This tests y+1, so results lie in toY+1 to fromY+1. It returns MIN_VALUE when there is no
     * floor, and also when fromY < toY.
     */
    public static int highestFloor(Column c, int fromY, int toY, Free free) {
        for (int y = fromY; y >= toY; y--) {
            if (isFloor(c, y + 1, free)) return y + 1;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * This uses the same range as highestFloor but scans upward, so the lowest match wins.
     */
    public static int lowestFloor(Column c, int fromY, int toY, Free free) {
        for (int y = toY; y <= fromY; y++) {
            if (isFloor(c, y + 1, free)) return y + 1;
        }
        return Integer.MIN_VALUE;
    }

    /** Every floor in the range, topmost first. */
    public static int[] floors(Column c, int fromY, int toY, Free free) {
        int[] out = new int[8];
        int n = 0;
        for (int y = fromY; y >= toY; y--) {
            if (isFloor(c, y + 1, free)) {
                // Capacity doubles as needed, and the final copy trims the array to the count.
                if (n == out.length) out = java.util.Arrays.copyOf(out, n * 2);
                out[n++] = y + 1;
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    /** The floor nearest to {@code start}, the upper one first at equal distance. */
    public static int nearestFloor(Column c, int start, int reach, Free free) {
        // A missing start passes through as MIN_VALUE.
        if (start == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        // d = 0 is tested only once. For example, start 10 with reach 2 checks 10, 11, 9, 12 and
        // 8. A negative reach finds nothing.
        for (int d = 0; d <= reach; d++) {
            if (isFloor(c, start + d, free)) return start + d;
            if (d > 0 && isFloor(c, start - d, free)) return start - d;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The first solid y above a floor, {@link Integer#MIN_VALUE} when there is none within
     * {@code maxHeight}.
     */
    public static int ceilingAbove(Column c, int floor, int maxHeight) {
        if (floor == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        for (int y = floor + 1; y <= floor + maxHeight; y++) {
            if (c.solid(y)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The floor under a ceiling: the cell above the first solid y below it within
     * {@code maxHeight}. {@link Integer#MIN_VALUE} when there is none, or when the solid cell is
     * directly under the ceiling.
     */
    public static int floorBelow(Column c, int ceiling, int maxHeight) {
        if (ceiling == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        for (int y = ceiling - 1; y >= ceiling - maxHeight; y--) {
            // For example, ceiling 60 with solid ground at 55 gives floor 56.
            if (c.solid(y)) return y == ceiling - 1 ? Integer.MIN_VALUE : y + 1;
        }
        return Integer.MIN_VALUE;
    }
}
