// Stand-in for Minecraft (not served from Maven Central): who applies bone meal.
package net.minecraft.world.level.block;

public enum BonemealSource {
    PLAYER, DISPENSER
}
