// Stand-in for Minecraft (not served from Maven Central): an explosion as seen by blocks and entities.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    ServerLevel level();

    Vec3 center();

    float radius();

    BlockInteraction getBlockInteraction();

    Entity getDirectSourceEntity();

    LivingEntity getIndirectSourceEntity();

    enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
