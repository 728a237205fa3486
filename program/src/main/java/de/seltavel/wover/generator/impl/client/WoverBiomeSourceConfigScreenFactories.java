/*
 * Maps the End and Nether biome source classes to factories that build their config pages, so the
 * client screen registry can open a page for each. The registrations only happen once register is
 * called.
 */
package de.seltavel.wover.generator.impl.client;

import de.seltavel.wover.generator.api.client.biomesource.client.ClientBiomeSourceConfigScreenRegistry;
import de.seltavel.wover.generator.impl.biomesource.end.WoverEndBiomeSource;
import de.seltavel.wover.generator.impl.biomesource.nether.WoverNetherBiomeSource;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Registers the config screens for the wover End and Nether biome sources.
 */
@Environment(EnvType.CLIENT)
public final class WoverBiomeSourceConfigScreenFactories {
    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private WoverBiomeSourceConfigScreenFactories() {
    }

    public static void register() {
        // Each factory takes a parent and a config but uses only the config.
        ClientBiomeSourceConfigScreenRegistry.register(
                WoverEndBiomeSource.class,
                (parent, config) -> new EndConfigPage(config)
        );
        ClientBiomeSourceConfigScreenRegistry.register(
                WoverNetherBiomeSource.class,
                (parent, config) -> new NetherConfigPage(config)
        );
    }
}
