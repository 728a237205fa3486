// Stand-in for Minecraft (not served from Maven Central): a structure started in a chunk with its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, ChunkPos.ZERO, 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final PiecesContainer pieceContainer;

    /**
     * The references count is dropped here; Minecraft keeps it on the start.
     */
    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieceContainer = pieceContainer;
    }

    public BoundingBox getBoundingBox() {
        // Recomputed on each call, with no adjustment by the structure; Minecraft caches the box
        // after the structure adjusts it.
        return pieceContainer.calculateBoundingBox();
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    /** Writes the part of every piece that lies in the chunk, as the chunk's feature step does. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
                             BoundingBox chunkBox, ChunkPos chunkPos) {
        if (pieceContainer.isEmpty()) return;
        var reference = pieceContainer.pieces().getFirst().getBoundingBox();
        var referencePos = new net.minecraft.core.BlockPos(reference.getCenter().getX(), reference.minY(), reference.getCenter().getZ());
        // Minecraft follows this loop with the structure's afterPlace call; this stub makes none.
        for (StructurePiece piece : pieceContainer.pieces()) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, referencePos);
            }
        }
    }
}
