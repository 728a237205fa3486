// Stand-in for Minecraft (not served from Maven Central): the density that structures add around their pieces (terrain adaptation). The stand-in's own part is zero; subclasses add theirs.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public class Beardifier {
    public Beardifier(List<?> pieces, List<?> junctions, Object box) {
    }

    /** The beardifier the noise of a chunk is built with, from the structures that reach into it; the stand-in's own part is zero. */
    public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos chunkPos) {
        return new Beardifier(List.of(), List.of(), null);
    }

    public void sampleVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume) {
    }

    public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
        return 0.0F;
    }
}
