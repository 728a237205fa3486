package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.TradeOfferKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/**
 * Helpers for building typed references to trade offer definitions.
 */
public class TradeOfferKeys {
    private TradeOfferKeys() {
    }

    /**
     * Builds a typed reference to the trade offer with the given identifier.
     *
     * @param id registry id of the offer definition
     * @return typed reference to the offer
     */
    public static TradeOfferKey tradeOffer(Identifier id) {
        // Wraps the registry key from TradeOfferRegistry.createKey.
        return new TradeOfferKeyImpl(TradeOfferRegistry.createKey(id));
    }

    /**
     * Builds a typed reference to the trade offer with the given {@code path} under the mod's namespace.
     *
     * @param modCore the mod that owns the offer
     * @param path    path of the offer id
     * @return typed reference to the offer
     */
    public static TradeOfferKey tradeOffer(ModCore modCore, String path) {
        // modCore.id(path) places the path under the mod's namespace.
        return tradeOffer(modCore.id(path));
    }
}
