/*
 * Static helpers that turn an identifier, or a mod core and a path, into a TradeTableKey wrapping
 * a trade table registry key.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.TradeTableKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

public class TradeTableKeys {
    private TradeTableKeys() {
    }

    public static TradeTableKey table(Identifier id) {
        return new TradeTableKeyImpl(TradeTableRegistry.createKey(id));
    }

    public static TradeTableKey table(ModCore modCore, String path) {
        return table(modCore.id(path));
    }
}
