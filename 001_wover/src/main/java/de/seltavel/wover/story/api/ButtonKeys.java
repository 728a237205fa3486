/*
 * Static factories wrapping a button registry key for an identifier in a ButtonKey.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.ButtonKeyImpl;

import net.minecraft.resources.Identifier;

public class ButtonKeys {
    private ButtonKeys() {
    }

    public static ButtonKey button(Identifier id) {
        return new ButtonKeyImpl(ButtonRegistry.createKey(id));
    }

    public static ButtonKey button(ModCore c, String path) {
        // Resolves the path through the core, then uses the identifier overload.
        return button(c.id(path));
    }
}
