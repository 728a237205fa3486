// Stand-in for Minecraft (not served from Maven Central): which part of a chest a chest block is: a single chest or a half of a double one.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT
}
