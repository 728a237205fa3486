// Stand-in for Minecraft (not served from Maven Central): a goal that lets a mob open doors on its path; the stand-in keeps it idle.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

public class OpenDoorGoal extends Goal {
    public OpenDoorGoal(Mob mob, boolean closeDoor) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
