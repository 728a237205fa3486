package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.entrypoint.LibWoverStructure;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

import org.jetbrains.annotations.Nullable;

/**
 * Batched {@link ChunkGenerator#getBaseHeight} surface and floor heights, sampled for whole
 * columns, cells or tiles at once and cached per tile.
 */
public final class BaseHeights {
    private BaseHeights() {}

    /**
     * Both flags are read once, at class load, from JVM system properties. vanillaHeights sends
     * every query to getBaseHeight, and verifyHeights re-checks each batched answer against it.
     */
    private static final boolean VANILLA = Boolean.getBoolean("wover.sdf.vanillaHeights");
    private static final boolean VERIFY = Boolean.getBoolean("wover.sdf.verifyHeights");
    /**
     * TILE must stay 16: tiles are addressed with x >> 4 and x & 15, and the known bitmap packs 16
     * columns per row.
     */
    static final int TILE = 16;
    static final int CELL = 4;
    static final int BLOCKS_BEFORE_TILE = 3;
    /**
     * Once the young generation holds more tiles than this it becomes the old one, so a cache
     * keeps roughly twice this many tiles reachable at most.
     */
    static final int MAX_TILES = 4096;

    private static final Predicate<BlockState> SURFACE = Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
    private static final Predicate<BlockState> FLOOR = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
    private static final Map<RandomState, List<Cache>> LEVELS = new WeakHashMap<>();
    /**
     * Batching only stands in for the stock method. A generator class whose getBaseHeight is
     * declared anywhere but NoiseBasedChunkGenerator keeps the vanilla call, and so does one that
     * reflection cannot inspect.
     */
    private static final ClassValue<Boolean> VANILLA_HEIGHT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type
                        .getMethod(
                                "getBaseHeight",
                                int.class, int.class,
                                Heightmap.Types.class,
                                LevelHeightAccessor.class,
                                RandomState.class
                        )
                        .getDeclaringClass() == NoiseBasedChunkGenerator.class;
            } catch (ReflectiveOperationException | SecurityException ignored) {
                return false;
            }
        }
    };
    private static final AtomicInteger MISMATCHES = new AtomicInteger();
    private static final AtomicLong SAMPLED_CELLS = new AtomicLong();
    private static final AtomicLong SAMPLED_TILES = new AtomicLong();
    private static final AtomicLong SAMPLED_COLUMNS = new AtomicLong();

    private static final class Tile {
        final short[] surface = new short[TILE * TILE];
        final short[] floor = new short[TILE * TILE];
        /**
         * These are 256 column bits in four longs, one long per four rows of z. Example: lx 5, lz
         * 6 is long 1, bit (2 << 4 | 5) = 37.
         */
        final AtomicLongArray known = new AtomicLongArray(TILE * TILE / 64);
        /** Block samples already spent here; once BLOCKS_BEFORE_TILE is reached the whole tile is sampled. */
        int blocks;

        boolean has(int lx, int lz) {
            return (known.get((lz >> 2)) >>> ((lz & 3) << 4 | lx) & 1L) != 0L;
        }

        /**
         * This is not an atomic read-modify-write, so callers hold the tile's monitor. Set the bit
         * only after the heights are stored, because has is read without the lock.
         */
        void mark(int lx, int lz) {
            var i = lz >> 2;
            known.set(i, known.get(i) | 1L << ((lz & 3) << 4 | lx));
        }
    }

    private static final class Cache {
        final WeakReference<NoiseBasedChunkGenerator> generator;
        final int minY;
        final int height;
        /** Two generations: tiles age out instead of the whole cache being cleared at once. */
        volatile ConcurrentHashMap<Long, Tile> young = new ConcurrentHashMap<>();
        volatile ConcurrentHashMap<Long, Tile> old = new ConcurrentHashMap<>();

        Cache(NoiseBasedChunkGenerator generator, int minY, int height) {
            this.generator = new WeakReference<>(generator);
            this.minY = minY;
            this.height = height;
        }

        Tile tile(int tx, int tz) {
            // tx fills the high 32 bits and tz the low 32 bits, masked so a negative tz cannot
            // flip the high half.
            var key = (long) tx << 32 ^ (long) tz & 0xffffffffL;
            var now = young;
            var t = now.get(key);
            if (t != null) return t;
            // A tile still in the old generation moves back with its data, so aging drops only
            // tiles left unused for a whole generation.
            t = old.get(key);
            if (t == null) t = new Tile();
            // When two threads create the same tile, the first insert wins and both use it.
            var raced = now.putIfAbsent(key, t);
            if (raced != null) return raced;
            if (now.size() > MAX_TILES) {
                synchronized (this) {
                    // Only one thread rotates per generation; the others find young already
                    // replaced.
                    if (young == now) {
                        old = now;
                        young = new ConcurrentHashMap<>();
                    }
                }
            }
            return t;
        }
    }

    /** Caches are kept per RandomState and matched by level bounds and generator. */
    private static Cache cache(NoiseBasedChunkGenerator generator, LevelHeightAccessor heights, RandomState randomState) {
        var minY = heights.getMinY();
        var height = heights.getHeight();
        // Lookup and insert share one lock on LEVELS, since WeakHashMap is not thread-safe.
        // Generators are held weakly, so a cache does not keep its generator alive.
        synchronized (LEVELS) {
            var list = LEVELS.computeIfAbsent(randomState, k -> new ArrayList<>(1));
            for (int i = 0; i < list.size(); i++) {
                var c = list.get(i);
                if (c.minY == minY && c.height == height && c.generator.get() == generator) return c;
            }
            // Entries whose generator has been collected are pruned only here, when a new cache is
            // added.
            list.removeIf(c -> c.generator.get() == null);
            var c = new Cache(generator, minY, height);
            list.add(c);
            return c;
        }
    }

    private static boolean batched(ChunkGenerator generator, Heightmap.Types type) {
        return !VANILLA
                && (type == Heightmap.Types.WORLD_SURFACE_WG || type == Heightmap.Types.OCEAN_FLOOR_WG)
                && generator instanceof NoiseBasedChunkGenerator
                && VANILLA_HEIGHT.get(generator.getClass());
    }

    /**
     * Exact {@link ChunkGenerator#getBaseHeight}: batched for the noise based surface/floor types,
     * delegating anything else to the vanilla call.
     */
    public static int height(
            ChunkGenerator generator,
            LevelHeightAccessor heights,
            RandomState randomState,
            Heightmap.Types type,
            int x,
            int z
    ) {
        if (!batched(generator, type)) return generator.getBaseHeight(x, z, type, heights, randomState);
        return columns(generator, heights, randomState, type).applyAsInt(x, z);
    }

    /**
     * The {@link #height} operator. Anything but the batched surface/floor types keeps calling
     * {@code getBaseHeight}.
     */
    public static IntBinaryOperator columns(
            ChunkGenerator generator,
            LevelHeightAccessor heights,
            RandomState randomState,
            Heightmap.Types type
    ) {
        var shared = shared(generator, heights, randomState, type);
        return shared != null ? shared : (x, z) -> generator.getBaseHeight(x, z, type, heights, randomState);
    }

    /**
     * The tile cache behind {@link #height}: the returned operator is exact {@code getBaseHeight},
     * batched and shared with every other caller. {@code null} when this cannot be batched.
     */
    @Nullable
    public static IntBinaryOperator shared(
            ChunkGenerator generator,
            LevelHeightAccessor heights,
            RandomState randomState,
            Heightmap.Types type
    ) {
        if (!batched(generator, type)) return null;
        var noise = (NoiseBasedChunkGenerator) generator;
        var settings = noise.generatorSettings().value();
        var noiseSettings = settings.noiseSettings().clampToHeightAccessor(heights);
        // Levels without noise height have nothing to sample.
        if (noiseSettings.height() <= 0) return null;
        var cache = cache(noise, heights, randomState);
        var surface = type == Heightmap.Types.WORLD_SURFACE_WG;
        // Columns with no matching block report the level's minimum Y.
        var none = heights.getMinY();
        return new IntBinaryOperator() {
            private record Last(Tile tile, int tx, int tz) {}

            private Last last;
            // Integer.MIN_VALUE means no previous query, so the first miss samples a lone column.
            private int lastX = Integer.MIN_VALUE;
            private int lastZ;

            @Override
            public int applyAsInt(int x, int z) {
                // The arithmetic shift and mask round towards negative infinity: x = -1 lands in
                // tile -1 at lx 15.
                var tx = x >> 4;
                var tz = z >> 4;
                var l = last;
                // Keeping the last tile lets a walk within one tile skip the map lookup.
                if (l == null || l.tx != tx || l.tz != tz) {
                    last = l = new Last(cache.tile(tx, tz), tx, tz);
                }
                var tile = l.tile;
                var lx = x & (TILE - 1);
                var lz = z & (TILE - 1);
                if (!tile.has(lx, lz)) {
                    // A query next to the previous one suggests a walk, so the surrounding cell is
                    // sampled at once instead of the lone column.
                    var near = lastX != Integer.MIN_VALUE
                            && Math.abs(x - lastX) <= 1
                            && Math.abs(z - lastZ) <= 1;
                    sample(noise, settings, noiseSettings, randomState, none, tile, tx, tz, lx, lz, near);
                }
                lastX = x;
                lastZ = z;
                // Heights are stored as shorts and widened back here.
                var h = (surface ? tile.surface : tile.floor)[lz * TILE + lx];
                if (VERIFY) verify(generator, heights, randomState, type, x, z, h);
                return h;
            }
        };
    }

    private static void verify(
            ChunkGenerator generator,
            LevelHeightAccessor heights,
            RandomState randomState,
            Heightmap.Types type,
            int x,
            int z,
            int h
    ) {
        var vanilla = generator.getBaseHeight(x, z, type, heights, randomState);
        // Every mismatch is counted, but only the first 50 are logged.
        if (vanilla != h && MISMATCHES.incrementAndGet() <= 50) {
            LibWoverStructure.C.log.error(
                    "wover:sdf height of " + type + " at " + x + ", " + z + " is " + h
                            + ", getBaseHeight gives " + vanilla
            );
        }
    }

    /** Heights that disagreed with getBaseHeight while verification is on. */
    public static int mismatches() {
        return MISMATCHES.get();
    }

    /** Cells, tiles and columns sampled so far. */
    public static long[] sampled() {
        return new long[] {SAMPLED_CELLS.get(), SAMPLED_TILES.get(), SAMPLED_COLUMNS.get()};
    }

    /**
     * The sample a column needs right now: the whole tile once it has spent
     * {@link #BLOCKS_BEFORE_TILE} block samples, otherwise the 4x4 cell it lies in when {@code cell}
     * is set, or else the lone column.
     */
    private static void sample(
            NoiseBasedChunkGenerator generator,
            NoiseGeneratorSettings settings,
            NoiseSettings noiseSettings,
            RandomState randomState,
            int none,
            Tile tile,
            int tx,
            int tz,
            int lx,
            int lz,
            boolean cell
    ) {
        // The tile's monitor guards blocks and the known bits.
        synchronized (tile) {
            if (tile.has(lx, lz)) return; // A rival thread beat us to it.

            // After three cell or column samples, the next miss samples all 256 columns, known
            // ones included.
            if (tile.blocks >= BLOCKS_BEFORE_TILE) {
                sample(generator, settings, noiseSettings, randomState, none, tile, tx << 4, tz << 4, 0, 0, TILE);
                SAMPLED_TILES.incrementAndGet();
            } else if (cell) {
                // The cell origin is lx rounded down to a multiple of 4: lx 6 samples columns 4 to
                // 7.
                sample(generator, settings, noiseSettings, randomState, none, tile, tx << 4, tz << 4, lx & ~(CELL - 1), lz & ~(CELL - 1), CELL);
                SAMPLED_CELLS.incrementAndGet();
                tile.blocks++;
            } else {
                sample(generator, settings, noiseSettings, randomState, none, tile, tx << 4, tz << 4, lx, lz, 1);
                SAMPLED_COLUMNS.incrementAndGet();
                tile.blocks++;
            }
        }
    }

    /**
     * Surface and floor heights over a {@code count}^2 block window at ({@code fromX}, {@code fromZ})
     * inside the tile: finalDensity is sampled over the window's volume in one pass, then each column
     * is scanned top-down for the aquifer substance, the first surface block and the first floor block.
     */
    private static void sample(
            NoiseBasedChunkGenerator generator,
            NoiseGeneratorSettings settings,
            NoiseSettings noiseSettings,
            RandomState randomState,
            int none,
            Tile tile,
            int tileX,
            int tileZ,
            int fromX,
            int fromZ,
            int count
    ) {
        // The volume is count by noise height by count, placed at the window's world corner and
        // the clamped noise minY.
        var volume = new DensityVolume(
                count,
                noiseSettings.height(),
                count,
                tileX + fromX,
                noiseSettings.minY(),
                tileZ + fromZ
        );
        try (var noiseChunk = new NoiseChunk(
                randomState,
                null,
                settings,
                generator.globalFluidPicker.get(),
                Blender.empty(),
                volume
        )) {
            var aquifer = noiseChunk.aquifer();
            var defaultState = settings.defaultBlock();
            var finalDensity = noiseChunk.cachingSamplers().get(settings.noiseRouter().finalDensity());

            // The opacity tests are memoized for repeats of the same state.
            BlockState tested = null;
            boolean testedSurface = false;
            boolean testedFloor = false;

            try (var buffer = finalDensity.sampleVolume(noiseChunk.volume())) {
                for (int iz = 0; iz < count; iz++) {
                    for (int ix = 0; ix < count; ix++) {
                        var blockX = volume.blockX(ix);
                        var blockZ = volume.blockZ(iz);

                        var surface = none; // No matching block: the level's minimum height.
                        var floor = none;
                        /* The surface is the topmost SURFACE block, the floor the topmost FLOOR block;
                           the scan stops once the floor is found. */
                        var open = true;
                        for (int y = volume.sizeY() - 1; y >= 0; y--) {
                            var density = buffer.get(volume.indexUnchecked(ix, y, iz));
                            var blockY = volume.blockY(y);
                            var base = aquifer.computeSubstance(blockX, blockY, blockZ, density);
                            // A null substance from the aquifer means the settings' default block.
                            var state = base == null ? defaultState : base;
                            // The memo compares by identity and carries over between columns,
                            // which works because block states are shared instances.
                            if (state != tested) {
                                tested = state;
                                testedSurface = SURFACE.test(state);
                                testedFloor = FLOOR.test(state);
                            }

                            // The surface check runs before the floor check, so a block matching
                            // both sets both heights before the break.
                            if (open && testedSurface) {
                                // A height is one above its matching block: a topmost surface
                                // block at y 63 gives 64.
                                surface = blockY + 1;
                                open = false;
                            }
                            if (testedFloor) {
                                floor = blockY + 1;
                                break; // The floor is the deeper bound.
                            }
                        }
                        var lx = fromX + ix;
                        var lz = fromZ + iz;
                        tile.surface[lz * TILE + lx] = (short) surface;
                        tile.floor[lz * TILE + lx] = (short) floor;
                    }
                }
            }
        }

        // Marking waits until every height of the window is written. If sampling throws, nothing
        // is marked and those columns are sampled again on a later query.
        for (int iz = 0; iz < count; iz++) {
            for (int ix = 0; ix < count; ix++) {
                tile.mark(fromX + ix, fromZ + iz);
            }
        }
    }
}
