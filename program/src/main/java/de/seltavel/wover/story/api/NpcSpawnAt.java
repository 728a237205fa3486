package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.spawn.NearPlayerLocation;
import de.seltavel.wover.story.impl.spawn.NearestStructureLocation;
import de.seltavel.wover.story.impl.spawn.PoiLocation;

import net.minecraft.core.HolderSet;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Built-in {@link NpcSpawnLocation} types. Add your data-driven ones via {@link NpcSpawnLocationRegistry#register}. */
public final class NpcSpawnAt {
    private NpcSpawnAt() {}

    /** Spawns near the player, at the given distance. */
    public static NpcSpawnLocation nearPlayer(IntProvider distance) {
        return new NearPlayerLocation(distance);
    }

    /** Spawns at the nearest structure of the given set. */
    public static NpcSpawnLocation nearestStructure(HolderSet<Structure> structures) {
        // A nearest-structure location that searches with radius 50.
        return nearestStructure(structures, 50);
    }

    public static NpcSpawnLocation nearestStructure(HolderSet<Structure> structures, int searchRadius) {
        return new NearestStructureLocation(structures, searchRadius);
    }

    /** Spawns at the nearest point of interest of the given types. */
    public static NpcSpawnLocation poi(HolderSet<PoiType> poi) {
        // A point-of-interest location that searches with radius 64.
        return poi(poi, 64);
    }

    public static NpcSpawnLocation poi(HolderSet<PoiType> poi, int radius) {
        return new PoiLocation(poi, radius);
    }
}
