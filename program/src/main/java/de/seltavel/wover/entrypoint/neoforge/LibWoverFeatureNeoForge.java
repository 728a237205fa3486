/*
 * Common NeoForge startup for wover_feature. The loader passes the ModContainer to the
 * constructor, which registers LibWoverFeature as the main entrypoint and
 * FeatureDatapackRegistryEntrypoint under the "wunder.datapack.registry" key in one chained call.
 */
package de.seltavel.wover.entrypoint.neoforge;

import de.seltavel.wover.entrypoint.FeatureDatapackRegistryEntrypoint;
import de.seltavel.wover.entrypoint.LibWoverFeature;
import de.seltavel.wunderlib.loader.impl.NeoForgeEntrypoints;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("wover_feature")
public final class LibWoverFeatureNeoForge {

    public LibWoverFeatureNeoForge(ModContainer mod) {
        NeoForgeEntrypoints
                .of(mod)
                .main(
                        LibWoverFeature::new
                ).entrypoint(
                        "wunder.datapack.registry",
                        FeatureDatapackRegistryEntrypoint::new
                );
    }
}
