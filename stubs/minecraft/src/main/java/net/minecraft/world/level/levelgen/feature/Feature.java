// Stand-in for Minecraft (not served from Maven Central): a feature placed into the world, by its registered id.
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature<FC> {
}
