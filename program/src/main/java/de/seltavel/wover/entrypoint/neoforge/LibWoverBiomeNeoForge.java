/*
 * Registers the common startup of the wover_biome mod with NeoForge. The constructor wraps the
 * loader-supplied ModContainer in NeoForgeEntrypoints, sets LibWoverBiome as the main entrypoint,
 * and attaches BiomeDatapackRegistryEntrypoint under the "wunder.datapack.registry" key.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.BiomeDatapackRegistryEntrypoint;
import de.seltavel.wover.entrypoint.LibWoverBiome;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover_biome")
public final class LibWoverBiomeNeoForge {

    public LibWoverBiomeNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        LibWoverBiome::new
                ).entrypoint(
                        "wunder.datapack.registry",
                        BiomeDatapackRegistryEntrypoint::new
                );
    }

}
