package de.seltavel.wover.entrypoint.client;

import de.seltavel.wover.generator.impl.client.WoverBiomeSourceConfigScreenFactories;
import de.seltavel.wunderlib.loader.api.WunderClientInitializer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client entrypoint of the world generator module: the settings pages of its biome sources.
 */
@Environment(EnvType.CLIENT)
public class LibWoverWorldGeneratorClient implements WunderClientInitializer {
    @Override
    public void onInitializeClient() {
        WoverBiomeSourceConfigScreenFactories.register();
    }
}
