// Stand-in for Minecraft (not served from Maven Central): the look of a locator-bar waypoint (an asset of the resource pack).
package net.minecraft.world.waypoints;

public interface WaypointStyleAsset {
}
