/*
 * Common NeoForge startup for wover_surface. The constructor wraps the loader-supplied
 * ModContainer, registers LibWoverSurface as the main entrypoint, and attaches
 * SurfaceDatapackRegistryEntrypoint under the "wunder.datapack.registry" key.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.LibWoverSurface;
import de.seltavel.wover.entrypoint.SurfaceDatapackRegistryEntrypoint;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover_surface")
public final class LibWoverSurfaceNeoForge {

    public LibWoverSurfaceNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        LibWoverSurface::new
                ).entrypoint(
                        "wunder.datapack.registry",
                        SurfaceDatapackRegistryEntrypoint::new
                );
    }

}
