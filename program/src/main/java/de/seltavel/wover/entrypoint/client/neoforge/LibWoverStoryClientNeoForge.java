/*
 * Client-side NeoForge hook for wover_story. Dist.CLIENT keeps it off dedicated servers, and the
 * constructor wraps the supplied ModContainer and registers LibWoverStoryClient as the client
 * entrypoint.
 */
package de.seltavel.wover.entrypoint.client.neoforge;

import de.seltavel.wover.entrypoint.client.LibWoverStoryClient;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = "wover_story", dist = Dist.CLIENT)
public final class LibWoverStoryClientNeoForge {

    public LibWoverStoryClientNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .client(
                        LibWoverStoryClient::new
                );
    }

}
