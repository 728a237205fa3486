package de.seltavel.wover.story.api;

import net.minecraft.data.worldgen.BootstrapContext;

/**
 * Collects the offers that one add-on appends to a {@link TradeTable} in a bootstrap context; nothing built adds
 * offers through it.
 */
public final class TradeOfferBuilder {
    public TradeOfferBuilder(BootstrapContext<TradeOfferDefinition> ctx, TradeOfferKey key) {
    }
}
