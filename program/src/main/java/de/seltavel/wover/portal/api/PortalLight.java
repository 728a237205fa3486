package de.seltavel.wover.portal.api;

import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.shape.PortalVariant;

import it.unimi.dsi.fastutil.longs.LongList;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * A portal being lit, as the {@link PortalEvents} light events see it.
 *
 * @param level      the level the portal stands in
 * @param key        the portal definition's key
 * @param definition the portal definition
 * @param axis       the axis of the portal blocks, {@link Direction.Axis#Y} for a horizontal portal
 * @param cells      the positions that become portal blocks (long-packed)
 * @param variant    the matched variant of a fixed shape, {@code null} for a free shape
 * @param ignition   how the portal is lit, {@code null} when lit through the API
 * @param player     the player who lit it, if any
 */
public record PortalLight(
        ServerLevel level,
        ResourceKey<PortalDefinition> key,
        PortalDefinition definition,
        Direction.Axis axis,
        LongList cells,
        @Nullable PortalVariant variant,
        @Nullable PortalIgnition ignition,
        @Nullable Player player
) {
}
