// Stand-in for Minecraft (not served from Maven Central): what a level's generator knows of where structures may start: the
// seed and, per structure, the placements of the structure sets that hold it.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public final class ChunkGeneratorStructureState {
    private final long seed;
    private final RegistryAccess registries;

    public ChunkGeneratorStructureState(long seed, RegistryAccess registries) {
        this.seed = seed;
        this.registries = registries;
    }

    public long getLevelSeed() {
        return seed;
    }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        List<StructurePlacement> out = new ArrayList<>();
        registries.lookup(Registries.STRUCTURE_SET).ifPresent(sets -> sets.listElements().forEach(set -> {
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                if (entry.structure().value() == structure.value()) out.add(set.value().placement());
            }
        }));
        return out;
    }
}
