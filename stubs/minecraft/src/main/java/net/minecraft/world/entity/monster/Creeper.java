// Stand-in for Minecraft (not served from Maven Central): a creeper as plain state; it does not swell or explode on its own.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Creeper extends PathfinderMob {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }
}
