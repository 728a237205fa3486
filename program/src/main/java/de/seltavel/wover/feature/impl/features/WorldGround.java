package de.seltavel.wover.feature.impl.features;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.structure.api.structures.sdf.SdfHeightmapTerrain;
import de.seltavel.wover.structure.api.structures.sdf.SdfTerrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The ground the world already has at each column, found by walking the
 * column from a height near the expected one. Results are cached per column.
 */
public final class WorldGround implements SdfTerrain, IntBinaryOperator {
    /**
     * How far a column will climb above the start height to find the top of
     * the ground it starts in.
     */
    public static final int CLIMB = 32;
    /**
     * How far below the start height a column searches for ground before it
     * gives up.
     */
    public static final int DROP = 4;

    private final LevelReader level;
    private final SdfHeightmapTerrain.Heightmap heightmap;
    private final int near;
    /**
     * Keyed by packed column. Failed searches are stored too, and nothing clears the cache for the
     * life of this instance.
     */
    private final Long2IntOpenHashMap cache = new Long2IntOpenHashMap();

    public WorldGround(LevelReader level, SdfHeightmapTerrain.Heightmap heightmap, int near) {
        this.level = level;
        this.heightmap = heightmap;
        this.near = near;
    }

    /**
     * For the surface heightmap, ground is what blocks motion, leaves aside;
     * otherwise it is what the ocean floor heightmap counts, again without
     * leaves.
     */
    private boolean isGround(BlockState state) {
        if (heightmap == SdfHeightmapTerrain.Heightmap.SURFACE) {
            return Heightmap.Types.MOTION_BLOCKING_NO_LEAVES.isOpaque().test(state);
        }
        return Heightmap.Types.OCEAN_FLOOR.isOpaque().test(state) && !state.is(BlockTags.LEAVES);
    }

    @Override
    public int applyAsInt(int x, int z) {
        // x fills the high 32 bits, and z is masked so a negative z does not sign-extend over x.
        // For example, x 1 and z -1 give 0x00000001FFFFFFFF.
        long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        // Uses containsKey rather than a bare get, because a miss returns 0, which is a valid
        // height.
        if (cache.containsKey(key)) return cache.get(key);
        int h = find(x, z);
        cache.put(key, h);
        return h;
    }

    /**
     * The height just above the ground in this column. Starting inside ground,
     * climbs up to {@link #CLIMB} blocks to its top; otherwise walks down to
     * {@link #DROP} blocks below the start height. {@link Integer#MIN_VALUE}
     * when no ground is found.
     */
    private int find(int x, int z) {
        int minY = level.getMinY();
        int maxY = level.getMaxY();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The start height is clamped into the level's range.
        int y = Math.max(minY, Math.min(maxY, near));

        if (isGround(level.getBlockState(p.set(x, y, z)))) {
            // The result is at most y + CLIMB + 1, even if ground continues above. For example, a
            // start at 64 stops at 97.
            int top = Math.min(maxY, y + CLIMB);
            while (y < top && isGround(level.getBlockState(p.set(x, y + 1, z)))) y++;
            return y + 1;
        }

        // No ground at the start height: look below it.
        for (y--; y >= Math.max(minY, near - DROP - 1); y--) {
            if (isGround(level.getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Caches the ground of every column in the box, widened by {@code margin}.
     */
    public void remember(BoundingBox box, int margin) {
        // Each side is widened by margin, so x 0..15 with margin 2 covers -2..17.
        for (int x = box.minX() - margin; x <= box.maxX() + margin; x++) {
            for (int z = box.minZ() - margin; z <= box.maxZ() + margin; z++) {
                applyAsInt(x, z);
            }
        }
    }

    @Override
    public String type() {return "heightmap";}

    @Override
    public MapCodec<? extends SdfTerrain> codec() {return SdfHeightmapTerrain.MAP;}

    /**
     * Level, near and salt are ignored; the start height comes from the constructor.
     */
    @Override
    public int origin(Level level, int x, int z, int near, long salt) {
        return applyAsInt(x, z);
    }

    @Override
    public IntBinaryOperator columns(Level level, int originX, int originZ, int origin) {
        return this;
    }

    @Override
    public boolean followsOrigin() {return false;}

    @Override
    public Adaptation adaptation() {return Adaptation.OPEN_COLUMN;}
}
