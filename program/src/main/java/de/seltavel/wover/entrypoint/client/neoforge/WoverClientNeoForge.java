/*
 * Registers the client-only startup of the wover mod with NeoForge. It is loaded only on a
 * physical client, and the constructor passes a WoverClient factory to NeoForgeEntrypoints.
 */
package de.seltavel.wover.entrypoint.client.neoforge;

import de.seltavel.wover.entrypoint.client.WoverClient;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = "wover", dist = Dist.CLIENT)
public final class WoverClientNeoForge {

    public WoverClientNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .client(
                        WoverClient::new
                );
    }

}
