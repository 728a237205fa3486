// Stand-in for Minecraft (not served from Maven Central): the bound samplers of a chunk by density function.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySamplerSet {
    DensitySampler.Bound get(DensityFunction function);
}
