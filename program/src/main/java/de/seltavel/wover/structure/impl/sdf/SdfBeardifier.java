/*
 * Adds the density terms of SDF pieces to a base beardifier. wrap gathers the ground and bank
 * terms of pieces that reach a chunk and, if any remain, wraps the base with them. Each sample
 * asks the base first and then adds every term, both for whole volumes and for single points.
 * minSurfaceLevel lowers a column's minimum where a term's surface lies below it. The term list is
 * fixed at construction and read by every sampling call.
 */
package de.seltavel.wover.structure.impl.sdf;

import de.seltavel.wover.structure.api.structures.sdf.SdfPiece;
import de.seltavel.wover.structure.api.structures.sdf.SdfPoolElement;
import de.seltavel.wover.structure.api.structures.sdf.SdfStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A beardifier that adds the density terms of SDF pieces on top of a base
 * beardifier.
 */
public final class SdfBeardifier extends Beardifier {
    private final Beardifier base;
    private final List<DensityTerm> grounds;

    private SdfBeardifier(Beardifier base, List<? extends DensityTerm> grounds) {
        // The superclass gets no pieces or junctions; both sampling overrides delegate to base
        // instead.
        super(List.of(), List.of(), null);
        this.base = base;
        this.grounds = List.copyOf(grounds);
    }

    /**
     * The base beardifier with the given terms added.
     */
    public static Beardifier of(Beardifier base, List<? extends DensityTerm> grounds) {
        return new SdfBeardifier(base, grounds);
    }

    /**
     * Wraps the base with the density terms of the SDF pieces reaching into
     * the chunk, or returns the base unchanged when there are none.
     */
    public static Beardifier wrap(Beardifier base, StructureManager structureManager, ChunkPos chunkPos) {
        // Non-SDF starts pass the filter so that their pool pieces can still be checked for SDF
        // elements below; SDF structures pass only when their ground or banks mode uses density.
        List<StructureStart> starts = structureManager.startsForStructure(chunkPos.x(), chunkPos.z(), s -> !(s instanceof SdfStructure structure)
                || structure.ground().map(g -> g.mode().usesDensity()).orElse(false)
                || structure.banks().map(b -> b.mode().usesDensity()).orElse(false));
        if (starts.isEmpty()) return base;

        List<DensityTerm> list = new ArrayList<>();
        for (StructureStart start : starts) {
            for (StructurePiece piece : start.getPieces()) {
                // A pool piece gives its element's piece at the pool position, but only when the
                // element uses density; a piece that is itself an SdfPiece is taken as it is; any
                // other piece gives null and is skipped.
                SdfPiece sdf = piece instanceof PoolElementStructurePiece pool && pool.getElement() instanceof SdfPoolElement element ? element.usesDensity() ? element.pieceAt(pool.getPosition()) : null : piece instanceof SdfPiece own ? own : null;
                if (sdf == null) continue;
                //only terms whose box touches this chunk are kept
                for (DensityTerm term : new DensityTerm[]{sdf.densityGround(), sdf.densityBanks()}) {
                    // Only the chunk's x and z bounds are tested here; height is checked per
                    // volume in sampleVolume.
                    if (term != null && term.box().intersects(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ(), chunkPos.getMaxBlockX(), chunkPos.getMaxBlockZ())) {
                        list.add(term);
                    }
                }
            }
        }
        // With no term touching the chunk, the base is returned unwrapped, as when no start was
        // found.
        if (list.isEmpty()) return base;
        return new SdfBeardifier(base, List.copyOf(list));
    }

    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume) {
        // The base fills the buffer first, so terms are added to its values rather than written
        // over them.
        base.sampleVolume(context, outputBuffer, volume);
        for (DensityTerm ground : grounds) {
            // A term whose box misses the volume would add nothing, so its columns are not looked
            // up.
            if (!volume.intersects(ground.box())) continue;
            for (int z = 0; z < volume.sizeZ(); z++) {
                int blockZ = volume.blockZ(z);
                for (int x = 0; x < volume.sizeX(); x++) {
                    DensityGround.Column column = ground.column(volume.blockX(x), blockZ);
                    if (column == null) continue;
                    for (int y = 0; y < volume.sizeY(); y++) {
                        float term = column.term(volume.blockY(y));
                        // Zero terms are skipped, which leaves that cell at the base value.
                        if (term != 0F) outputBuffer.addTo(volume.indexUnchecked(x, y, z), term);
                    }
                }
            }
        }
    }

    @Override
    public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
        float value = base.sampleValue(context, blockX, blockY, blockZ);
        for (DensityTerm ground : grounds) value += ground.sample(blockX, blockY, blockZ);
        return value;
    }

    /**
     * Lowers the minimum surface level of a column where a ground term
     * pulls the surface below the preliminary level.
     */
    public int minSurfaceLevel(int blockX, int blockZ, int surfaceDepth, int minSurfaceLevel) {
        // For example, a minimum of 64 with depth 4 gives 68; a column surface of 48 with weight
        // 0.5 gives 68 + 0.5 * (48 - 68) = 58, so 58 + 4 - 8 = 54 is returned.
        double preliminary = minSurfaceLevel - surfaceDepth + 8;
        double lowest = preliminary;
        for (DensityTerm term : grounds) {
            DensityGround.Column c = term.column(blockX, blockZ);
            if (c == null || c.surface() >= preliminary) continue;
            lowest = Math.min(lowest, preliminary + c.weight() * (c.surface() - preliminary));
        }
        return lowest == preliminary ? minSurfaceLevel : (int) Math.floor(lowest) + surfaceDepth - 8;
    }
}
