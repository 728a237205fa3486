package de.seltavel.wover.structure.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * A typed handle of a structure that a mod defines. The type parameters are those of the mod's
 * structure definition; story content refers to the structure by its key alone.
 */
public interface StructureKey<S extends Structure, T, C> {
    /** The structure's key in the structure registry. */
    ResourceKey<Structure> key();
}
