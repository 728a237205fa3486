// Stand-in for Minecraft (not served from Maven Central): random spots around a mob.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        var r = mob.getRandom();
        return mob.position().add(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical, r.nextInt(2 * horizontal + 1) - horizontal);
    }

    /** A random spot on the side away from the point. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from);
        Vec3 dir = away.horizontalDistanceSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : away.horizontal().normalize();
        var r = mob.getRandom();
        double dist = 1 + r.nextInt(Math.max(1, horizontal));
        return mob.position().add(dir.scale(dist)).add(0, r.nextInt(2 * vertical + 1) - vertical, 0);
    }
}
