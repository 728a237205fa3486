// Stand-in for Minecraft (not served from Maven Central): the structure starts of a level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /** The starts of the level; the stand-in's chunks are not generated, so it records none. */
    private final List<StructureStart> starts = new ArrayList<>();

    /** The starts of the structures that pass the filter and reach into the chunk. */
    public List<StructureStart> startsForStructure(int chunkX, int chunkZ, Predicate<Structure> filter) {
        BoundingBox chunk = new BoundingBox(chunkX << 4, Integer.MIN_VALUE / 2, chunkZ << 4, (chunkX << 4) + 15, Integer.MAX_VALUE / 2, (chunkZ << 4) + 15);
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart start : starts) {
            if (filter.test(start.getStructure()) && start.getBoundingBox().intersects(chunk)) out.add(start);
        }
        return out;
    }
}
