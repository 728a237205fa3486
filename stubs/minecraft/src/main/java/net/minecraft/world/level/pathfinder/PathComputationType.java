// Stand-in for Minecraft (not served from Maven Central): the kind of mover a path is for.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
