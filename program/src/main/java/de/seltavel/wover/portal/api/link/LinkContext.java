package de.seltavel.wover.portal.api.link;

import de.seltavel.wover.portal.api.PortalDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Everything a {@link LinkStrategy} needs to resolve a destination.
 *
 * @param source      world the entity is in
 * @param target      world to resolve the destination in
 * @param entity      the entity using the portal
 * @param key         which portal definition is active
 * @param definition  that portal definition
 * @param sourceAxis  portal axis at the entry side
 * @param approx      approximate position in the target
 * @param scale       coordinate scale between the worlds
 * @param returning   whether this is a return trip
 * @param canCreate   whether creating a new portal is allowed here
 */
public record LinkContext(
        ServerLevel source,
        ServerLevel target,
        Entity entity,
        ResourceKey<PortalDefinition> key,
        PortalDefinition definition,
        Direction.Axis sourceAxis,
        BlockPos approx,
        double scale,
        boolean returning,
        boolean canCreate
) {
}
