package de.seltavel.wover.entrypoint.client;

import de.seltavel.wover.config.api.client.ClientConfigs;
import de.seltavel.wover.entrypoint.Wover;
import de.seltavel.wover.screens.impl.MainMenu;
import de.seltavel.wunderlib.loader.api.WunderClientInitializer;
import de.seltavel.wunderlib.loader.api.client.ConfigScreens;

/**
 * Registers MainMenu as the config screen under the wover mod id.
 */
public class WoverClient implements WunderClientInitializer {
    @Override
    public void onInitializeClient() {
        ConfigScreens.register(Wover.C.modId, MainMenu::new);
        // The screen lists the configs known so far: the client's is written at the start, before a world.
        ClientConfigs.CLIENT.save();
    }
}
