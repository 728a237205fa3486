/*
 * Registers the client-only startup of the wover_generator mod with NeoForge. It is loaded only on
 * a physical client, and the constructor passes a LibWoverWorldGeneratorClient factory to
 * NeoForgeEntrypoints.
 */
package de.seltavel.wover.entrypoint.client.neoforge;

import de.seltavel.wover.entrypoint.client.LibWoverWorldGeneratorClient;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = "wover_generator", dist = Dist.CLIENT)
public final class LibWoverWorldGeneratorClientNeoForge {

    public LibWoverWorldGeneratorClientNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .client(
                        LibWoverWorldGeneratorClient::new
                );
    }

}
