// Stand-in for Minecraft (not served from Maven Central): random spots on the ground around a mob; a mob near its home keeps to it.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class LandRandomPos {
    private LandRandomPos() {
    }

    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return DefaultRandomPos.withinHome(mob, horizontal, () -> onGround(mob, DefaultRandomPos.around(mob, horizontal, vertical)));
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        return DefaultRandomPos.withinHome(mob, horizontal, () -> onGround(mob, DefaultRandomPos.away(mob, horizontal, vertical, from)));
    }

    private static Vec3 onGround(PathfinderMob mob, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        int y = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
        return Vec3.atBottomCenterOf(new BlockPos(p.getX(), y, p.getZ()));
    }
}
