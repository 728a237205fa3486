/*
 * Client-side NeoForge hook for wover_preset. Dist.CLIENT restricts loading to a physical client,
 * and the constructor wraps the loader-supplied ModContainer and registers
 * LibWoverWorldPresetClient as the client entrypoint.
 */
package de.seltavel.wover.entrypoint.client.neoforge;

import de.seltavel.wover.entrypoint.client.LibWoverWorldPresetClient;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(value = "wover_preset", dist = Dist.CLIENT)
public final class LibWoverWorldPresetClientNeoForge {

    public LibWoverWorldPresetClientNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .client(
                        LibWoverWorldPresetClient::new
                );
    }

}
