/*
 * Registers the common startup of the wover mod with NeoForge. It passes only a Wover factory as
 * the main entrypoint and attaches no keyed entrypoints.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.Wover;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover")
public final class WoverNeoForge {

    public WoverNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        Wover::new
                );
    }

}
