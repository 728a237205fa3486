package de.seltavel.wover.portal.impl.travel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;

/**
 * Walks (x, z) columns in an outward spiral around a start column.
 * <p>
 * Columns within {@code generateRadius} of the start are always visited.
 * Columns farther out are only visited when every chunk around them either lies
 * in the generation box or is already loaded; all other columns are skipped, so
 * the walk does not make the caller generate chunks far from the start.
 */
public final class ColumnSpiral {
    private final int startX, startZ;
    private final int generateRadius;
    private final int footprint;

    private final int genMinChunkX, genMaxChunkX, genMinChunkZ, genMaxChunkZ;

    /**
     * @param footprint half-size, in blocks, of the column neighbourhood to
     *                  check around each visited column (the portal's footprint).
     */
    public ColumnSpiral(int startX, int startZ, int generateRadius, int footprint) {
        this.startX = startX;
        this.startZ = startZ;
        this.generateRadius = generateRadius;
        this.footprint = footprint;
        // The box reaches generateRadius + footprint blocks out, so a column on ring
        // generateRadius still has its whole footprint inside. Example: startX 100, generateRadius
        // 32, footprint 5 gives blocks 63..137, which is chunks 3..8.
        this.genMinChunkX = SectionPos.blockToSectionCoord(startX - generateRadius - footprint);
        this.genMaxChunkX = SectionPos.blockToSectionCoord(startX + generateRadius + footprint);
        this.genMinChunkZ = SectionPos.blockToSectionCoord(startZ - generateRadius - footprint);
        this.genMaxChunkZ = SectionPos.blockToSectionCoord(startZ + generateRadius + footprint);
    }

    /** Chebyshev ring of a column around the search centre. */
    public int ring(int x, int z) {
        return Math.max(Math.abs(x - startX), Math.abs(z - startZ));
    }

    /** Whether a chunk lies within the generation box around the centre. */
    public boolean mayGenerate(int chunkX, int chunkZ) {
        return chunkX >= genMinChunkX && chunkX <= genMaxChunkX
                && chunkZ >= genMinChunkZ && chunkZ <= genMaxChunkZ;
    }

    /**
     * The chunk-coord bounding box of the generation area, as
     * {@code {minChunkX, maxChunkX, minChunkZ, maxChunkZ}}.
     */
    public int[] generationBox() {
        // A new array on each call, so callers may change it without affecting this spiral.
        return new int[]{genMinChunkX, genMaxChunkX, genMinChunkZ, genMaxChunkZ};
    }

    /**
     * Whether chunks may be loaded to examine this column. Within
     * {@code generateRadius} it is always allowed; beyond it, every chunk of the
     * column's footprint must lie in the generation box or already be loaded.
     */
    public boolean mayProbe(int x, int z, ChunkLoaded loaded) {
        if (ring(x, z) <= generateRadius) {
            return true;
        }
        // Sample the footprint every 8 blocks, always including its far edge.
        for (int dx = -footprint; ; dx = Math.min(footprint, dx + 8)) {
            for (int dz = -footprint; ; dz = Math.min(footprint, dz + 8)) {
                int cx = SectionPos.blockToSectionCoord(x + dx);
                int cz = SectionPos.blockToSectionCoord(z + dz);
                if (!mayGenerate(cx, cz) && !loaded.isLoaded(cx, cz)) {
                    return false;
                }
                // The test comes after the check so the far edge is checked before leaving the
                // row.
                if (dz >= footprint) {
                    break;
                }
            }
            if (dx >= footprint) {
                return true;
            }
        }
    }

    /**
     * Visits the spiral starting at the centre, skipping columns that may not be
     * probed (see {@link #mayProbe}), until the visitor asks to stop.
     */
    public void walk(int searchRadius, ChunkLoaded loaded, Visitor visitor) {
        BlockPos start = new BlockPos(startX, 0, startZ);
        // The iterator hands out a mutable position; only its int coordinates are passed on.
        for (BlockPos.MutableBlockPos pos : BlockPos.spiralAround(start, searchRadius,
                Direction.EAST, Direction.SOUTH)) {
            int ring = ring(pos.getX(), pos.getZ());
            if (!mayProbe(pos.getX(), pos.getZ(), loaded)) {
                continue;   // would need chunks that may not be generated
            }
            if (visitor.visit(pos.getX(), pos.getZ(), ring)) {
                return;
            }
        }
    }

    @FunctionalInterface
    public interface Visitor {
        /** @return {@code true} to stop the walk. */
        boolean visit(int x, int z, int ring);
    }

    @FunctionalInterface
    public interface ChunkLoaded {
        boolean isLoaded(int chunkX, int chunkZ);
    }
}
