/*
 * Shared block-level checks and edits for link strategies. They find a spot in an x/z column where
 * an entity can stand, or make one. standable is the core test and scan repeats it over a column.
 * buildPlatform and ensureStandable change the world so that a chosen feet position has a floor
 * and clear space above.
 */
package de.seltavel.wover.portal.impl.link;

import de.seltavel.wover.portal.api.link.PortalPlatform;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LinkSupport {
    private LinkSupport() {
    }

    /**
     * Top usable Y is the lower of the build top and the logical height top; for example, min Y 0,
     * logical height 128 and max Y 255 give 127.
     */
    public static int maxPlaceableY(ServerLevel level) {
        return Math.min(level.getMaxY(), level.getMinY() + level.getLogicalHeight() - 1);
    }

    public static boolean isFree(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    /**
     * A spot needs a dry floor with a sturdy top face at y - 1 and free blocks at y and y + 1 for
     * feet and head; the bounds check keeps both y - 1 and y + 1 inside the usable height.
     */
    public static boolean standable(ServerLevel level, int x, int y, int z) {
        if (y - 1 < level.getMinY() || y + 1 > maxPlaceableY(level)) return false;
        var pos = new BlockPos.MutableBlockPos(x, y - 1, z);
        var floor = level.getBlockState(pos);
        if (!floor.isFaceSturdy(level, pos, Direction.UP) || !floor.getFluidState().isEmpty()) return false;
        return isFree(level, pos.setY(y)) && isFree(level, pos.setY(y + 1));
    }

    // searches outward from nearY, alternating below and above
    public static OptionalInt scan(ServerLevel level, int x, int z, int nearY) {
        int min = level.getMinY() + 1;
        int max = maxPlaceableY(level) - 1;
        int start = Math.max(min, Math.min(max, nearY));
        for (int d = 0; d <= max - min; d++) {
            if (start - d >= min && standable(level, x, start - d, z)) return OptionalInt.of(start - d);
            if (d > 0 && start + d <= max && standable(level, x, start + d, z)) return OptionalInt.of(start + d);
        }
        return OptionalInt.empty();
    }

    public static void buildPlatform(
            ServerLevel level,
            BlockPos feet,
            PortalPlatform platform
    ) {
        int r = platform.radius();
        var pos = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Row -1 becomes the floor block and rows 0 to 2 become air, one more cleared row
                // than standable needs; blocks already in the wanted state are not rewritten.
                for (int dy = -1; dy < 3; dy++) {
                    pos.set(feet.getX() + dx, feet.getY() + dy, feet.getZ() + dz);
                    if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) continue;
                    var want = dy == -1 ? platform.block() : Blocks.AIR.defaultBlockState();
                    if (level.getBlockState(pos) != want) level.setBlockAndUpdate(pos, want);
                }
            }
        }
    }

    public static void ensureStandable(ServerLevel level, Vec3 feet, Optional<PortalPlatform> platform) {
        if (platform.isEmpty()) return;
        BlockPos pos = BlockPos.containing(feet);
        if (!standable(level, pos.getX(), pos.getY(), pos.getZ())) {
            buildPlatform(level, pos, platform.get());
        }
    }
}
