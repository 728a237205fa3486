package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.ButtonKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/**
 * Helper class to handle Key Creation for data driven buttons.
 */
public class ButtonKeys {

    /**
     * Static factories only.
     */
    private ButtonKeys() {
    }

    /**
     * Only builds the key; whether such a button is registered is not checked.
     */
    public static ButtonKey button(Identifier id) {
        return new ButtonKeyImpl(ButtonRegistry.createKey(id));
    }

    /**
     * Creates a key whose id is in the namespace of the given mod.
     *
     * @param path the path of the button id
     */
    public static ButtonKey button(ModCore modCore, String path) {
        return button(modCore.id(path));
    }
}
