// Stand-in for Minecraft (not served from Maven Central): what a path node stands on.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED, OPEN, WALKABLE, WATER, LAVA, FIRE, DAMAGING, DANGER_FIRE, DANGER_OTHER, DOOR_OPEN, DOOR_WOOD_CLOSED, FENCE, LEAVES
}
