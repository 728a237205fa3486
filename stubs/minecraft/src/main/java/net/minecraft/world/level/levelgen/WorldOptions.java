// Stand-in for Minecraft (not served from Maven Central): the generation options of a new world.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
