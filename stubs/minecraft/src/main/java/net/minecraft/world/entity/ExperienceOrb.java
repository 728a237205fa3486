// Stand-in for Minecraft (not served from Maven Central): experience; the stand-in gives it to the nearest player at once instead of spawning orbs.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class ExperienceOrb {
    private ExperienceOrb() {
    }

    public static void award(ServerLevel level, Vec3 pos, int amount) {
        awardWithDirection(level, pos, Vec3.ZERO, amount);
    }

    public static void awardWithDirection(ServerLevel level, Vec3 pos, Vec3 direction, int amount) {
        Player nearest = level.getNearestPlayer(pos.x, pos.y, pos.z, 16.0, Entity::isAlive);
        if (nearest != null && amount > 0) nearest.giveExperiencePoints(amount);
    }
}
