// Stand-in for Minecraft (not served from Maven Central): the structure starts of a level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /** The starts of the level: those its generator recorded (the stand-in's chunks are not generated as the player goes). */
    private final List<StructureStart> starts = new ArrayList<>();
    /** The registries the level's structures are named in; null for a manager of no level. */
    private final net.minecraft.core.RegistryAccess registries;

    public StructureManager() {
        this(null);
    }

    public StructureManager(net.minecraft.core.RegistryAccess registries) {
        this.registries = registries;
    }

    /** The starts of the structures that pass the filter and reach into the chunk. */
    public List<StructureStart> startsForStructure(int chunkX, int chunkZ, Predicate<Structure> filter) {
        BoundingBox chunk = new BoundingBox(chunkX << 4, Integer.MIN_VALUE / 2, chunkZ << 4, (chunkX << 4) + 15, Integer.MAX_VALUE / 2, (chunkZ << 4) + 15);
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart start : starts) {
            if (filter.test(start.getStructure()) && start.getBoundingBox().intersects(chunk)) out.add(start);
        }
        return out;
    }

    /** The start of the structure whose box holds the position, or {@link StructureStart#INVALID_START}. */
    public StructureStart getStructureAt(net.minecraft.core.BlockPos pos, Structure structure) {
        for (StructureStart start : starts) {
            if (start.getStructure() == structure && start.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }

    /** The first start one of whose pieces holds the position and whose structure passes the filter. */
    public StructureStart getStructureWithPieceAt(net.minecraft.core.BlockPos pos,
                                                  Predicate<net.minecraft.core.Holder<Structure>> filter) {
        var structures = registries.lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        for (StructureStart start : starts) {
            if (!filter.test(structures.wrapAsHolder(start.getStructure()))) continue;
            for (var piece : start.getPieces()) {
                if (piece.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    /** The start of the structure that begins in the chunk, or null. */
    public StructureStart getStartForStructure(Structure structure, net.minecraft.world.level.chunk.ChunkAccess chunk) {
        for (StructureStart start : starts) {
            if (start.getStructure() == structure && start.getChunkPos().equals(chunk.getPos())) return start;
        }
        return null;
    }

    public void setStartForStructure(StructureStart start) {
        starts.add(start);
    }

    /** Every start, in the order they were added. */
    public List<StructureStart> starts() {
        return List.copyOf(starts);
    }
}
