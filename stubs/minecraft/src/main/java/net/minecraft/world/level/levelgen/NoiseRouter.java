// Stand-in for Minecraft (not served from Maven Central): the density functions of a noise generator; only the final density is named.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction finalDensity) {
}
