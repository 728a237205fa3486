/*
 * Registers the common startup of the wover_generator mod with NeoForge. It supplies only
 * LibWoverWorldGenerator as the main entrypoint, with no keyed datapack or block entrypoints.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.LibWoverWorldGenerator;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover_generator")
public final class LibWoverWorldGeneratorNeoForge {

    public LibWoverWorldGeneratorNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        LibWoverWorldGenerator::new
                );
    }

}
