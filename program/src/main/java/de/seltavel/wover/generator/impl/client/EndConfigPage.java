/*
 * Titles the shared settings page for the End; the buttons, the clamping and the return to the
 * earlier screen all come from the base page.
 */
package de.seltavel.wover.generator.impl.client;

import de.seltavel.wover.generator.impl.biomesource.WoverBiomeSource;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;

/**
 * The settings page of the wover End biome source.
 */
@Environment(EnvType.CLIENT)
public final class EndConfigPage extends BiomeSourceConfigPage {
    public EndConfigPage(WoverBiomeSource.Config config) {
        super(Component.translatable("wover.generator.config.end"), config);
    }
}
