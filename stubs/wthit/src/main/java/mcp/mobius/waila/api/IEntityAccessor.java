// Stand-in for WTHIT (not served from Maven Central): the entity a tooltip is about.
package mcp.mobius.waila.api;

import net.minecraft.world.entity.Entity;

public interface IEntityAccessor {
    Entity getEntity();
}
