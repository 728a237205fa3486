// Stand-in for Minecraft (not served from Maven Central): the key space of the waypoint styles.
package net.minecraft.world.waypoints;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface WaypointStyleAssets {
    ResourceKey<? extends Registry<WaypointStyleAsset>> ROOT_ID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("waypoint_style_asset"));
    ResourceKey<WaypointStyleAsset> DEFAULT = ResourceKey.create(ROOT_ID, Identifier.withDefaultNamespace("default"));
}
