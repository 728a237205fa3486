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
 * Column heights of the {@code WORLD_SURFACE_WG} and {@code OCEAN_FLOOR_WG}
 * heightmap types, sampled from {@code finalDensity} in batches and cached in
 * tiles per generator and world height.
 * <p>
 * Each column is scanned top down like
 * {@code NoiseBasedChunkGenerator#iterateNoiseColumn}; with
 * {@code -Dwover.sdf.verifyHeights} every answer is cross-checked against
 * {@code getBaseHeight}, and {@code -Dwover.sdf.vanillaHeights} turns the
 * batching off.
 */
public final class BaseHeights {
    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    private static final boolean VANILLA = Boolean.getBoolean(
            "wover.sdf.vanillaHeights"
    );
    /**
     * Cross-checks every answer against {@code getBaseHeight} and logs up to
     * 50 mismatching columns.
     */
    private static final boolean VERIFY = Boolean.getBoolean(
            "wover.sdf.verifyHeights"
    );
    /**
     * Tile edge in blocks.
     */
    static final int TILE = 16;
    /**
     * Edge of the cell sampled for a column next to the previously asked one.
     */
    static final int CELL = 4;
    /**
     * Partial samples a tile takes before the next one fills the whole tile.
     */
    static final int BLOCKS_BEFORE_TILE = 3;
    /**
     * Tiles in the young generation of a cache before it becomes the old one.
     */
    static final int MAX_TILES = 4_096;

    /**
     * These are the opacity tests of the two worldgen heightmap types, so recorded heights follow
     * the same block rule.
     */
    private static final Predicate<BlockState> SURFACE = Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
    private static final Predicate<BlockState> FLOOR = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
    /**
     * Caches per random state, one per generator and world height. The
     * random state is weakly keyed.
     */
    private static final Map<RandomState, List<Cache>> LEVELS = new WeakHashMap<>();
    private static final AtomicInteger MISMATCHES = new AtomicInteger();
    private static final AtomicLong SAMPLED_CELLS = new AtomicLong();
    private static final AtomicLong SAMPLED_TILES = new AtomicLong();
    private static final AtomicLong SAMPLED_COLUMNS = new AtomicLong();

    private BaseHeights() {
    }

    /**
     * Surface and floor heights of the columns of one tile. Bit
     * {@code 16·lz+lx} of {@code known} is set once that column is sampled.
     */
    private static final class Tile {
        final short[] surface = new short[TILE * TILE];
        final short[] floor = new short[TILE * TILE];
        /**
         * The 256 column bits are spread over four longs: bit i sits in word i >> 6.
         */
        final AtomicLongArray known = new AtomicLongArray(TILE * TILE / Long.SIZE);
        /**
         * Number of partial samples taken so far.
         */
        int blocks;

        boolean has(int lx, int lz) {
            int i = lz * TILE + lx;
            // For example, lx = 0 and lz = 4 give i = 64, which is word 1, bit 0.
            return (known.get(i >> 6) >>> (i & 63) & 1L) != 0;
        }

        void mark(int lx, int lz) {
            int i = lz * TILE + lx;
            // The get and set are not one atomic step. Bits are not lost because mark is only
            // reached from sample while the tile's lock is held.
            known.set(i >> 6, known.get(i >> 6) | (1L << (i & 63)));
        }
    }

    /**
     * Two generations of tiles: once the young map grows past
     * {@link #MAX_TILES} it becomes the old one, and tiles still in use are
     * carried over into the new young map on their next lookup.
     */
    private static final class Cache {
        /**
         * Weakly held so a cache does not keep its generator alive; caches whose generator is gone
         * are dropped in cache().
         */
        final WeakReference<NoiseBasedChunkGenerator> generator;
        final int minY;
        final int height;
        volatile ConcurrentHashMap<Long, Tile> young = new ConcurrentHashMap<>();
        volatile ConcurrentHashMap<Long, Tile> old = new ConcurrentHashMap<>();

        Cache(NoiseBasedChunkGenerator generator, int minY, int height) {
            this.generator = new WeakReference<>(generator);
            this.minY = minY;
            this.height = height;
        }

        Tile tile(int tx, int tz) {
            // tz is masked so a negative value does not sign-extend over tx; tx = 1, tz = -1 gives
            // 0x00000001_FFFFFFFF.
            Long key = ((long)tx << 32) ^ (tz & 0xFFFFFFFFL);
            // The same generation is used for the lookup, the insert and the size check below.
            var young = this.young; // snapshot of the current generation
            Tile tile = young.get(key);
            if (tile != null) return tile;
            // A tile found in the old generation is moved into the young one together with its
            // sampled columns, so nothing is sampled again.
            tile = old.get(key);
            if (tile == null) tile = new Tile();
            Tile raced = young.putIfAbsent(key, tile);
            if (raced != null) return raced; // another thread inserted first

            // After the swap the previous old map is dropped, and any tiles not yet carried over
            // are sampled again when next asked for.
            if (young.size() > MAX_TILES) {
                synchronized (this) {
                    // Only the first thread that sees this generation overflow swaps it; later
                    // threads find young already replaced.
                    if (this.young == young) {
                        // old is assigned before young, so a reader that already sees the new
                        // empty young map still finds these tiles in old.
                        old = young;
                        this.young = new ConcurrentHashMap<>();
                    }
                }
            }
            return tile;
        }
    }

    private static Cache cache(
            NoiseBasedChunkGenerator generator,
            LevelHeightAccessor heights,
            RandomState randomState
    ) {
        // The same random state and generator can serve different world heights, so minY and
        // height are part of the cache key.
        int minY = heights.getMinY();
        int height = heights.getHeight();
        // WeakHashMap is not thread safe, so every access to LEVELS holds this lock.
        synchronized (LEVELS) {
            List<Cache> list = LEVELS.computeIfAbsent(randomState, k -> new ArrayList<>(1));
            for (int i = 0; i < list.size(); i++) {
                Cache c = list.get(i);
                // Generators are compared by identity.
                if (c.minY == minY && c.height == height && c.generator.get() == generator) return c;
            }
            // Stale entries are only cleared when a new cache has to be added.
            list.removeIf(c -> c.generator.get() == null);
            Cache c = new Cache(generator, minY, height);
            list.add(c);
            return c;
        }
    }

    /**
     * Batching applies only to the two worldgen surface types on an exact
     * {@code NoiseBasedChunkGenerator}, not on subclasses, and only while
     * {@code wover.sdf.vanillaHeights} is not set.
     */
    private static boolean batched(ChunkGenerator generator, Heightmap.Types type) {
        return !VANILLA
                && (type == Heightmap.Types.WORLD_SURFACE_WG || type == Heightmap.Types.OCEAN_FLOOR_WG)
                && generator.getClass() == NoiseBasedChunkGenerator.class;
    }

    /**
     * Height of one column.
     */
    public static int height(
            ChunkGenerator generator,
            LevelHeightAccessor heights,
            RandomState randomState,
            Heightmap.Types type,
            int x,
            int z
    ) {
        // Each call builds a fresh operator and looks up the cache under a lock; use columns() for
        // many lookups.
        if (!batched(generator, type)) {
            return generator.getBaseHeight(x, z, type, heights, randomState);
        }
        return columns(generator, heights, randomState, type).applyAsInt(x, z);
    }

    /**
     * Column operator over the shared tile cache, or over
     * {@code getBaseHeight} where batching does not apply.
     */
    public static IntBinaryOperator columns(
            ChunkGenerator generator,
            LevelHeightAccessor heights,
            RandomState randomState,
            Heightmap.Types type
    ) {
        IntBinaryOperator shared = shared(generator, heights, randomState, type);
        return shared != null
                ? shared
                : (x, z) -> generator.getBaseHeight(x, z, type, heights, randomState);
    }

    @Nullable
    public static IntBinaryOperator shared(
            ChunkGenerator generator,
            LevelHeightAccessor heights,
            RandomState randomState,
            Heightmap.Types type
    ) {
        if (!batched(generator, type)) return null;
        NoiseBasedChunkGenerator noise = (NoiseBasedChunkGenerator)generator;
        NoiseGeneratorSettings settings = noise.generatorSettings().value();
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(heights);
        // With no vertical range after clamping, columns() falls back to getBaseHeight.
        if (noiseSettings.height() <= 0) return null;
        Cache cache = cache(noise, heights, randomState);
        boolean surface = type == Heightmap.Types.WORLD_SURFACE_WG;
        // A column with no matching block reports the world's minimum Y.
        int none = heights.getMinY();
        // last, lastX and lastZ are plain fields, so one instance holds the state of a single
        // caller; the tiles underneath are shared.
        return new IntBinaryOperator() {
            /**
             * Tile of the previous call together with its coordinates.
             */
            private Last last;
            private int lastX = Integer.MIN_VALUE;
            private int lastZ;

            @Override
            public int applyAsInt(int x, int z) {
                // Arithmetic shift floors negative values: x = -1 gives tx = -1 and lx = 15.
                int tx = x >> 4;
                int tz = z >> 4;
                Last l = last;
                if (l == null || l.tx != tx || l.tz != tz) {
                    // The tile and its coordinates sit in one record, so a single field read gives
                    // a consistent pair.
                    l = new Last(cache.tile(tx, tz), tx, tz);
                    last = l;
                }
                Tile tile = l.tile;
                int lx = x & 15;
                int lz = z & 15;
                if (!tile.has(lx, lz)) {
                    // Near means the previous column is within one block on both axes. The first
                    // call is never near.
                    boolean near = lastX != Integer.MIN_VALUE
                            && Math.abs(x - lastX) <= 1
                            && Math.abs(z - lastZ) <= 1;
                    sample(noise, settings, noiseSettings, randomState, none, tile, tx, tz, lx, lz, near);
                }
                lastX = x;
                lastZ = z;
                int h = (surface ? tile.surface : tile.floor)[lz * TILE + lx];
                if (VERIFY) verify(generator, heights, randomState, type, x, z, h);
                return h;
            }
        };
    }

    private record Last(Tile tile, int tx, int tz) {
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
        int vanilla = generator.getBaseHeight(x, z, type, heights, randomState);
        if (vanilla != h) {
            // Only the first 50 mismatches are logged, but the counter keeps counting.
            if (MISMATCHES.incrementAndGet() <= 50) {
                LibWoverStructure.C.log.error(
                        "wover:sdf height of " + type + " at " + x + ", " + z
                                + " is " + h + ", getBaseHeight gives " + vanilla
                );
            }
        }
    }

    /**
     * Number of mismatches found so far. Only counted with
     * {@code wover.sdf.verifyHeights}.
     */
    public static int mismatches() {
        return MISMATCHES.get();
    }

    /**
     * Sample counts: cells, whole tiles, single columns.
     */
    public static long[] sampled() {
        // Each counter is read separately, so the three values are not one consistent snapshot.
        return new long[]{SAMPLED_CELLS.get(), SAMPLED_TILES.get(), SAMPLED_COLUMNS.get()};
    }

    /**
     * Samples a missing column: the whole tile once it has had
     * {@link #BLOCKS_BEFORE_TILE} partial samples, the surrounding cell when the
     * previous column was adjacent, otherwise the column alone.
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
        // The per-tile lock makes sampling of a tile happen one at a time, and blocks is only
        // touched under it.
        synchronized (tile) {
            if (tile.has(lx, lz)) return; // sampled by another thread meanwhile
            // A full-tile sample may rewrite columns that are already known; they get the same
            // values again.
            if (tile.blocks >= BLOCKS_BEFORE_TILE) {
                sample(generator, settings, noiseSettings, randomState, none, tile, tx << 4, tz << 4, 0, 0, TILE);
                SAMPLED_TILES.incrementAndGet();
            } else if (cell) {
                // lx & ~3 aligns to the cell: lx = 7 gives 4, so the cell covers 4..7. Since 16 is
                // a multiple of 4, a cell never crosses the tile edge.
                sample(generator, settings, noiseSettings, randomState, none, tile, tx << 4, tz << 4, lx & ~3, lz & ~3, CELL);
                SAMPLED_CELLS.incrementAndGet();
                // Only partial samples count towards BLOCKS_BEFORE_TILE.
                tile.blocks++;
            } else {
                sample(generator, settings, noiseSettings, randomState, none, tile, tx << 4, tz << 4, lx, lz, 1);
                SAMPLED_COLUMNS.incrementAndGet();
                tile.blocks++;
            }
        }
    }

    /**
     * Samples {@code finalDensity} over a {@code count}×{@code count} block
     * square and scans each column top down, recording the first surface and
     * floor opaque block, then marks the columns as known.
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
        // The volume is count by height by count blocks, starting at world block (tileX + fromX,
        // minY, tileZ + fromZ).
        DensityVolume volume = new DensityVolume(
                count, noiseSettings.height(), count,
                tileX + fromX, noiseSettings.minY(), tileZ + fromZ
        );
        try (
                NoiseChunk noiseChunk = new NoiseChunk(
                        randomState,
                        null,
                        settings,
                        generator.globalFluidPicker.get(),
                        Blender.empty(),
                        volume
                )
        ) {
            Aquifer aquifer = noiseChunk.aquifer();
            BlockState defaultState = settings.defaultBlock();
            DensitySampler.Bound finalDensity = noiseChunk.cachingSamplers().get(
                    settings.noiseRouter().finalDensity()
            );

            // The predicates are only evaluated again when the state changes.
            BlockState tested = null;
            boolean testedSurface = false;
            boolean testedFloor = false;

            // The whole volume is sampled in one batch; the columns below only read from the
            // buffer.
            try (ScopedDensityBuffer buffer = finalDensity.sampleVolume(noiseChunk.volume())) {
                for (int iz = 0; iz < count; iz++) {
                    for (int ix = 0; ix < count; ix++) {
                        int blockX = volume.blockX(ix);
                        int blockZ = volume.blockZ(iz);
                        int surface = none;
                        int floor = none;
                        boolean open = true;
                        for (int y = volume.sizeY() - 1; y >= 0; y--) {
                            float density = buffer.get(volume.indexUnchecked(ix, y, iz));

                            int blockY = volume.blockY(y);
                            BlockState base = aquifer.computeSubstance(blockX, blockY, blockZ, density);
                            // Where the aquifer returns null, the default block of the settings is
                            // used.
                            BlockState state = base == null ? defaultState : base;
                            // tested lives outside the loops, so the cached predicate results
                            // carry over between columns.
                            if (state != tested) {
                                tested = state;
                                testedSurface = SURFACE.test(state);
                                testedFloor = FLOOR.test(state);
                            }
                            // the surface is the first hit from the top; the scan goes on down to the floor
                            if (open && testedSurface) {
                                // Heights are one above the hit block: an opaque block at Y 63
                                // gives 64.
                                surface = blockY + 1;
                                open = false;
                            }
                            // The scan stops at the first floor block, so a surface is only
                            // recorded if it lies at or above it.
                            if (testedFloor) {
                                floor = blockY + 1;
                                break;
                            }
                        }

                        int lx = fromX + ix;
                        int lz = fromZ + iz;
                        tile.surface[lz * TILE + lx] = (short) surface;
                        tile.floor[lz * TILE + lx] = (short) floor;
                    }
                }
            }
        }

        // Columns are marked only after all their heights are written. AtomicLongArray set and get
        // have volatile semantics, so a reader that sees a bit also sees the heights.
        for (int iz = 0; iz < count; iz++) {
            for (int ix = 0; ix < count; ix++) {
                tile.mark(fromX + ix, fromZ + iz);
            }
        }
    }
}
