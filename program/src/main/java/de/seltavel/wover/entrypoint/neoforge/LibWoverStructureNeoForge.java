/*
 * Common NeoForge startup for wover_structure. The constructor wraps the loader-supplied
 * ModContainer, registers LibWoverStructure as the main entrypoint, and attaches
 * StructureDatapackRegistryEntrypoint under the "wunder.datapack.registry" key.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.LibWoverStructure;
import de.seltavel.wover.entrypoint.StructureDatapackRegistryEntrypoint;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover_structure")
public final class LibWoverStructureNeoForge {

    public LibWoverStructureNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        LibWoverStructure::new
                ).entrypoint(
                        "wunder.datapack.registry",
                        StructureDatapackRegistryEntrypoint::new
                );
    }

}
