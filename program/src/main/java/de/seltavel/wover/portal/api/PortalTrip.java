package de.seltavel.wover.portal.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

/**
 * The journey of an entity through a portal.
 */
public record PortalTrip(
        Entity entity,
        ResourceKey<PortalDefinition> key,
        ServerLevel source,
        BlockPos sourcePos,
        boolean returning,
        TeleportTransition transition
) {
    /**
     * A copy of this trip with another transition.
     */
    public PortalTrip with(TeleportTransition other) {
        // Only the transition differs. Entity, key, source, position and direction are carried
        // over, and this trip stays unchanged.
        return new PortalTrip(entity, key, source, sourcePos, returning, other);
    }
}
