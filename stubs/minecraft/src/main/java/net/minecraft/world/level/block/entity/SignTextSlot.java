// Stand-in for Minecraft (not served from Maven Central): the front or back side of a sign.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
    FRONT, BACK
}
