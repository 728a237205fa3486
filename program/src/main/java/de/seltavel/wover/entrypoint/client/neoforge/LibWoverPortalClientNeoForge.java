/*
 * Registers the client-only startup of the wover_portal mod with NeoForge. Because of Dist.CLIENT,
 * the loader builds this class only on a physical client, and the constructor hands a
 * LibWoverPortalClient factory to NeoForgeEntrypoints.
 */
package de.seltavel.wover.entrypoint.client.neoforge;

import de.seltavel.wover.entrypoint.client.LibWoverPortalClient;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = "wover_portal", dist = Dist.CLIENT)
public final class LibWoverPortalClientNeoForge {

    public LibWoverPortalClientNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .client(
                        LibWoverPortalClient::new
                );
    }

}
