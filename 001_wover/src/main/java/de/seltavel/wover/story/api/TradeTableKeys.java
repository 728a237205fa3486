package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.TradeTableKeyImpl;

import net.minecraft.resources.Identifier;

public class TradeTableKeys {
    /**
     * Only static factories; no instances.
     */
    private TradeTableKeys() {
    }

    /**
     * Creates a key for a {@link TradeTable}; see {@link TradeTableBuilder} for registering its content.
     */
    public static TradeTableKey table(Identifier id) {
        // Every key created here lives in the trade table registry.
        return new TradeTableKeyImpl(TradeTableRegistry.createKey(id));
    }

    public static TradeTableKey table(ModCore mod, String path) {
        // Builds the id through the mod's id for the given path.
        return table(mod.id(path));
    }
}
