/*
 * Registers the common startup of the wover_portal mod with NeoForge. This is the counterpart to
 * the client-only class with the same mod id.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.entrypoint.LibWoverPortalBlocks;
import de.seltavel.wover.entrypoint.PortalDatapackRegistryEntrypoint;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover_portal")
public final class LibWoverPortalNeoForge {

    /**
     * One chain on the wrapped ModContainer sets LibWoverPortal as the main entrypoint. It then
     * attaches PortalDatapackRegistryEntrypoint under "wunder.datapack.registry" and
     * LibWoverPortalBlocks under "wunder.blocks".
     */
    public LibWoverPortalNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        LibWoverPortal::new
                ).entrypoint(
                        "wunder.datapack.registry",
                        PortalDatapackRegistryEntrypoint::new
                )
                .entrypoint(
                        "wunder.blocks",
                        LibWoverPortalBlocks::new
                );
    }

}
