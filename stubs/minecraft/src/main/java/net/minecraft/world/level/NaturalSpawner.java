// Stand-in for Minecraft (not served from Maven Central): natural spawning's check of a mob's position.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** Whether the mob may spawn where it stands: not farther than 128 blocks from the nearest player. */
    public static boolean isValidPositionForMob(ServerLevel level, Mob mob, double distanceToPlayerSqr) {
        return distanceToPlayerSqr <= 128 * 128;
    }
}
