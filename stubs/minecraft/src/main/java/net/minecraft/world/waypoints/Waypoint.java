// Stand-in for Minecraft (not served from Maven Central): how an entity shows on the locator bar.
package net.minecraft.world.waypoints;

import net.minecraft.resources.ResourceKey;

public interface Waypoint {
    class Icon {
        public ResourceKey<WaypointStyleAsset> style = WaypointStyleAssets.DEFAULT;
    }
}
