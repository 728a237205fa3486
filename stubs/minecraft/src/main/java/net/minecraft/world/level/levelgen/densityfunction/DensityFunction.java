// Stand-in for Minecraft (not served from Maven Central): a density over the world: here the sum of a constant and the structures' part.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.world.level.levelgen.Beardifier;

public record DensityFunction(float constant) {
    /** The function sampled with the structures of a chunk added. */
    public DensitySampler.Bound bind(Beardifier beardifier) {
        SamplerContext context = new SamplerContext() {
        };
        return volume -> {
            ScopedDensityBuffer buffer = new ScopedDensityBuffer(volume.size());
            for (int i = 0; i < volume.size(); i++) buffer.addTo(i, constant);
            if (beardifier != null) beardifier.sampleVolume(context, buffer, volume);
            return buffer;
        };
    }
}
