// Stand-in for Minecraft (not served from Maven Central): the direction a neighbour update travels.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public record Orientation(Direction front, Direction up) {
}
