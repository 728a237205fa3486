/*
 * Common NeoForge startup for wover_preset. The constructor wraps the loader-supplied
 * ModContainer, registers LibWoverWorldPreset as the main entrypoint, and attaches
 * PresetDatapackRegistryEntrypoint under the "wunder.datapack.registry" key.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.LibWoverWorldPreset;
import de.seltavel.wover.entrypoint.PresetDatapackRegistryEntrypoint;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover_preset")
public final class LibWoverWorldPresetNeoForge {

    public LibWoverWorldPresetNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        LibWoverWorldPreset::new
                ).entrypoint(
                        "wunder.datapack.registry",
                        PresetDatapackRegistryEntrypoint::new
                );
    }

}
