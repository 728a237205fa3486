/*
 * Registers with Mod Menu a config screen factory that builds MainMenu.
 */
package de.seltavel.wover.entrypoint.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.seltavel.wover.screens.impl.MainMenu;

public class ModMenuEntryPoint implements ModMenuApi {
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Each call creates a fresh MainMenu, handing it the calling screen.
        return parent -> new MainMenu(parent);
    }
}
