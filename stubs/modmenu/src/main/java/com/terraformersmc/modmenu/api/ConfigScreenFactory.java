// Stand-in for Mod Menu (not served from Maven Central): creates a mod's config screen over the screen it was opened from.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
