// Stand-in for Minecraft (not served from Maven Central): the noise of one chunk being generated; it samples the final density through the densities' own samplers.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public class NoiseChunk implements AutoCloseable {
    private final DensityVolume volume;
    private final Aquifer aquifer;
    private final DensitySamplerSet samplers;

    public NoiseChunk(RandomState randomState, Beardifier beardifier, NoiseGeneratorSettings settings, Aquifer.FluidPicker globalFluidPicker,
                      Blender blender, DensityVolume chunkScaleVolume) {
        this.volume = chunkScaleVolume;
        this.aquifer = (x, y, z, density) -> density > 0 ? null : globalFluidPicker.computeFluid(x, y, z);
        this.samplers = function -> function.bind(beardifier);
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public DensitySamplerSet cachingSamplers() {
        return samplers;
    }

    public DensityVolume volume() {
        return volume;
    }

    @Override
    public void close() {
    }
}
