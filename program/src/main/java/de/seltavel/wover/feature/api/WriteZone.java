package de.seltavel.wover.feature.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The horizontal area a feature may write into, bounds inclusive. While a region is generated it is
 * the region's centre chunk and the chunks around it (48 by 48 blocks); outside of generation there
 * is no limit.
 */
public record WriteZone(int minX, int minZ, int maxX, int maxZ) {
    /** No limit: the world's extent. */
    public static final WriteZone UNBOUNDED = new WriteZone(-30_000_000, -30_000_000, 30_000_000, 30_000_000);

    public static WriteZone of(WorldGenLevel level) {
        if (!(level instanceof WorldGenRegion region)) return UNBOUNDED;
        ChunkPos center = region.getCenter();
        return new WriteZone((center.x() - 1) << 4, (center.z() - 1) << 4, ((center.x() + 1) << 4) + 15, ((center.z() + 1) << 4) + 15);
    }

    public boolean isUnbounded() {
        return equals(UNBOUNDED);
    }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    /** The zone as a box from minY to maxY. */
    public BoundingBox toBoundingBox(int minY, int maxY) {
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return isUnbounded() ? "unbounded" : "x " + minX + ".." + maxX + ", z " + minZ + ".." + maxZ;
    }
}
