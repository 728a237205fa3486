// Stand-in for Minecraft (not served from Maven Central): random spots around a mob; a mob near its home keeps to it (ten tries, else none).
package net.minecraft.world.entity.ai.util;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return withinHome(mob, horizontal, () -> around(mob, horizontal, vertical));
    }

    /** A random spot on the side away from the point. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        return withinHome(mob, horizontal, () -> away(mob, horizontal, vertical, from));
    }

    static Vec3 around(PathfinderMob mob, int horizontal, int vertical) {
        var r = mob.getRandom();
        return mob.position().add(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical, r.nextInt(2 * horizontal + 1) - horizontal);
    }

    static Vec3 away(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from);
        Vec3 dir = away.horizontalDistanceSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : away.horizontal().normalize();
        var r = mob.getRandom();
        double dist = 1 + r.nextInt(Math.max(1, horizontal));
        return mob.position().add(dir.scale(dist)).add(0, r.nextInt(2 * vertical + 1) - vertical, 0);
    }

    /**
     * The first of ten candidates inside the mob's home radius, or null. A mob whose home lies farther than its radius and
     * the search's reach is not held to it.
     */
    static Vec3 withinHome(PathfinderMob mob, int horizontal, Supplier<Vec3> candidates) {
        long radius = mob.getHomeRadius(), reach = radius + horizontal + 1;
        boolean restricted = mob.hasHome() && mob.getHomePosition().distSqr(mob.blockPosition()) < reach * reach;
        for (int i = 0; i < 10; i++) {
            Vec3 at = candidates.get();
            if (!restricted || mob.getHomePosition().distSqr(BlockPos.containing(at)) < radius * radius) return at;
        }
        return null;
    }
}
