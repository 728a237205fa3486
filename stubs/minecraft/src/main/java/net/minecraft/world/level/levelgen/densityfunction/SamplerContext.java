// Stand-in for Minecraft (not served from Maven Central): what a density sampler reads besides the position.
package net.minecraft.world.level.levelgen.densityfunction;

public interface SamplerContext {
}
