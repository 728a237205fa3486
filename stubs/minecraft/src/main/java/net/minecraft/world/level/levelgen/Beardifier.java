// Stand-in for Minecraft (not served from Maven Central): the density that structures add around their pieces (terrain adaptation). The stand-in's own part is zero; subclasses add theirs.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public class Beardifier {
    public Beardifier(List<?> pieces, List<?> junctions, Object box) {
    }

    public void sampleVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume) {
    }

    public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
        return 0.0F;
    }
}
