// Stand-in for Minecraft (not served from Maven Central): samples densities.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
    /** A sampler bound to one chunk. */
    interface Bound {
        ScopedDensityBuffer sampleVolume(DensityVolume volume);
    }
}
