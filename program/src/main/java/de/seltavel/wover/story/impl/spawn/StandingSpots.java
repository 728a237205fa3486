package de.seltavel.wover.story.impl.spawn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.ApiStatus;

/// Finds a spot near a target position where an NPC can stand: a floor below and
/// room for a two-block-tall body.
@ApiStatus.Internal
public final class StandingSpots {

    /// Horizontal search radius in blocks.
    public static final int HORIZONTAL = 8;

    /// Vertical search range in blocks, up and down.
    public static final int VERTICAL = 16;

    private StandingSpots() {
    }

    /// Block access for the spot search.
    public interface Terrain {
        /// Solid top face: something can stand on `(x, y, z)`.
        boolean isFloor(int x, int y, int z);

        /// Room for a body at `(x, y, z)`.
        boolean isFree(int x, int y, int z);

        /// Whether `(x, y, z)` may be sampled at all.
        default boolean isInside(int x, int y, int z) {
            // By default every position may be sampled.
            return true;
        }
    }

    /// The nearest standing spot around `target` within the default bounds.
    public static Optional<BlockPos> find(Terrain terrain, BlockPos target) {
        return find(terrain, target, HORIZONTAL, VERTICAL);
    }

    /// The nearest standing spot around `target` within the given horizontal and
    /// vertical bounds.
    ///
    /// Distance is the squared horizontal distance plus the squared height offset. At
    /// the same offset a spot above the target is preferred over one below it.
    public static Optional<BlockPos> find(Terrain terrain, BlockPos target, int horizontal, int vertical) {
        // Columns inside the horizontal circle, sorted by squared distance, then x, then z.
        List<int[]> columns = new ArrayList<>();
        // The square is cut down to a disc. Example: horizontal 8 keeps 197 of 289 columns.
        for (int dx = -horizontal; dx <= horizontal; dx++) {
            for (int dz = -horizontal; dz <= horizontal; dz++) {
                if (dx * dx + dz * dz <= horizontal * horizontal) {
                    columns.add(new int[]{dx, dz});
                }
            }
        }
        // Ties in distance are broken by smaller x, then smaller z, so the same terrain always
        // gives the same spot.
        columns.sort(Comparator
                .comparingInt((int[] c) -> c[0] * c[0] + c[1] * c[1])
                .thenComparingInt(c -> c[0])
                .thenComparingInt(c -> c[1]));

        // Walk the columns outward, scanning each from the target height up and down,
        // and prune everything that can no longer beat the best spot found.
        BlockPos best = null;
        // Distances are computed in longs, so large bounds cannot overflow the squares.
        long bestDistance = Long.MAX_VALUE;
        for (int[] column : columns) {
            long horizontalDistance = (long) column[0] * column[0] + (long) column[1] * column[1];
            // Columns only get farther away from here.
            if (horizontalDistance >= bestDistance) break;

            int x = target.getX() + column[0];
            int z = target.getZ() + column[1];
            for (int dy = 0; dy <= vertical; dy++) {
                long distance = horizontalDistance + (long) dy * dy;
                // Only a strictly smaller distance wins, so ties keep the earlier spot. Example:
                // with a best of 5, column (2, 0) is tried at dy 0 only, since dy 1 also gives 5.
                if (distance >= bestDistance) break;

                BlockPos found = standAt(terrain, x, target.getY() + dy, z);
                // At dy 0, above and below are the same height and are checked once.
                if (found == null && dy > 0) {
                    // Below is only tried when the same offset above has no spot.
                    found = standAt(terrain, x, target.getY() - dy, z);
                }
                if (found != null) {
                    // Offsets grow with dy, so the first hit is this column's best and the scan
                    // moves to the next column.
                    best = found;
                    bestDistance = distance;
                    break;
                }
            }
        }

        return Optional.ofNullable(best);
    }

    /// A body standing with its feet at `(x, y, z)`: floor below, room for feet and
    /// head. The floor and head blocks must be inside the sampled terrain.
    private static BlockPos standAt(Terrain terrain, int x, int y, int z) {
        // Positions whose floor or head block may not be sampled are never chosen.
        if (!terrain.isInside(x, y - 1, z) || !terrain.isInside(x, y + 1, z)) return null;

        if (terrain.isFloor(x, y - 1, z) && terrain.isFree(x, y, z) && terrain.isFree(x, y + 1, z)) {
            return new BlockPos(x, y, z);
        }

        return null;
    }

    /// Loads the full chunks covering the horizontal search area around `target`.
    public static void loadAround(ServerLevel level, BlockPos target) {
        // Shifting by 4 floors toward negative infinity. Example: x -3 spans -11 to 5, which
        // covers chunks -1 to 0.
        int minX = (target.getX() - HORIZONTAL) >> 4;
        int maxX = (target.getX() + HORIZONTAL) >> 4;
        int minZ = (target.getZ() - HORIZONTAL) >> 4;
        int maxZ = (target.getZ() + HORIZONTAL) >> 4;

        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // Chunks are loaded or generated to full status right away. Chunks span the full
                // height, so only the horizontal bounds matter.
                level.getChunk(cx, cz, ChunkStatus.FULL, true);
            }
        }
    }

    /// [#find(Terrain, BlockPos)] on the level itself; loads the chunks first.
    public static Optional<BlockPos> find(ServerLevel level, BlockPos target) {
        // Loading first lets the chunk check in the terrain see these columns. Otherwise they
        // would be skipped as unsampled.
        loadAround(level, target);
        return find(terrainOf(level), target);
    }

    /// The level itself as [Terrain].
    public static Terrain terrainOf(ServerLevel level) {
        return new Terrain() {
            // One mutable position is shared by all calls on this terrain, so it must not be used
            // from several threads.
            private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

            @Override
            public boolean isFloor(int x, int y, int z) {
                this.pos.set(x, y, z);
                BlockState state = level.getBlockState(this.pos);
                // A block holding fluid never counts as floor, even when its top face is sturdy.
                return state.getFluidState().isEmpty()
                        && state.isFaceSturdy(level, this.pos, Direction.UP);
            }

            @Override
            public boolean isFree(int x, int y, int z) {
                this.pos.set(x, y, z);
                BlockState state = level.getBlockState(this.pos);
                // Free means no fluid and no collision shape. Blocks without collision count as
                // free.
                return state.getFluidState().isEmpty()
                        && state.getCollisionShape(level, this.pos).isEmpty();
            }

            @Override
            public boolean isInside(int x, int y, int z) {
                // Unloaded chunks are skipped here rather than loaded. Heights outside the build
                // range are never sampled.
                return !level.isOutsideBuildHeight(y) && level.hasChunk(x >> 4, z >> 4);
            }
        };
    }
}
