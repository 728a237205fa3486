// Stand-in for Minecraft (not served from Maven Central): a biome, as a plain value; the stand-in has no climate or generation.
package net.minecraft.world.level.biome;

public class Biome {
}
