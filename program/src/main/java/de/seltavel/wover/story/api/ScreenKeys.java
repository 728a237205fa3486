/*
 * Builds ScreenKey values by wrapping the registry key from ScreenRegistry.createKey in
 * ScreenKeyImpl. The ModCore overload resolves the path through mod.id first.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.ScreenKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/**
 * Convenience constructors for {@link ScreenKey}.
 */
public class ScreenKeys {
    private ScreenKeys() {
    }

    public static ScreenKey screen(Identifier id) {
        return new ScreenKeyImpl(ScreenRegistry.createKey(id));
    }

    public static ScreenKey screen(ModCore mod, String path) {
        return screen(mod.id(path));
    }
}
