// Stand-in for Minecraft (not served from Maven Central): the nether portal's helper for placing an arriving entity.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.Vec3;

public final class PortalShape {
    private PortalShape() {
    }

    /** The position itself when the entity's box fits there, else the nearest free one up to a block above, else the position. */
    public static Vec3 findCollisionFreePosition(Vec3 pos, ServerLevel level, Entity entity, EntityDimensions dimensions) {
        for (double up = 0; up <= 1.0; up += 0.25) {
            Vec3 p = pos.add(0, up, 0);
            if (level.noCollision(entity, dimensions.makeBoundingBox(p))) return p;
        }
        return pos;
    }
}
