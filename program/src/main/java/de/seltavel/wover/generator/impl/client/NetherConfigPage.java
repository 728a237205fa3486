/*
 * Titles the shared settings page for the Nether; the size buttons, the clamping and the return to
 * the earlier screen come from the base page.
 */
package de.seltavel.wover.generator.impl.client;

import de.seltavel.wover.generator.impl.biomesource.WoverBiomeSource;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;

/**
 * The settings page of the wover Nether biome source.
 */
@Environment(EnvType.CLIENT)
public final class NetherConfigPage extends BiomeSourceConfigPage {
    public NetherConfigPage(WoverBiomeSource.Config config) {
        super(Component.translatable("wover.generator.config.nether"), config);
    }
}
