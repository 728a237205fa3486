/*
 * Builds ScreenKey handles by turning an identifier into a screen registry key and wrapping it in
 * ScreenKeyImpl.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.ScreenKeyImpl;

import net.minecraft.resources.Identifier;

public class ScreenKeys {
    private ScreenKeys() {
    }

    public static ScreenKey screen(Identifier id) {
        return new ScreenKeyImpl(ScreenRegistry.createKey(id));
    }

    /**
     * Namespaces the path through modCore.id, then delegates to screen(Identifier).
     */
    public static ScreenKey screen(ModCore modCore, String path) {
        return screen(modCore.id(path));
    }
}
