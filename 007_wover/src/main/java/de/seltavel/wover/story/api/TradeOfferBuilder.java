package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.TradeOfferKeyImpl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

/**
 * Collects the offers that one add-on appends to a {@link TradeTable} and registers them in a
 * bootstrap context.
 */
public final class TradeOfferBuilder {
    private final BootstrapContext<TradeOfferDefinition> ctx;
    private final TradeOfferKeyImpl key;
    private final List<TradeTable.Offer> offers = new ArrayList<>();
    private ResourceKey<TradeTable> table;
    private int order = 0;

    public TradeOfferBuilder(BootstrapContext<TradeOfferDefinition> ctx, TradeOfferKey key) {
        this.ctx = ctx;
        this.key = new TradeOfferKeyImpl(key.key());
    }

    /** The table the offers are added to. */
    public TradeOfferBuilder table(TradeTableKey table) {
        this.table = table.key();
        return this;
    }

    public TradeOfferBuilder order(int order) {
        this.order = order;
        return this;
    }

    public TradeOfferBuilder offer(TradeTable.Offer offer) {
        offers.add(offer);
        return this;
    }

    /** Throws IllegalStateException naming the entry when the table was never set. */
    public TradeOfferDefinition build() {
        if (table == null) throw new IllegalStateException("%s: the trade table is missing".formatted(key.key().identifier()));
        return new TradeOfferDefinition(table, order, List.copyOf(offers));
    }

    public Holder.Reference<TradeOfferDefinition> register() {
        return ctx.register(key.key(), build());
    }
}
