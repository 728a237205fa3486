package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.TradeTableKeyImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Collects the offers of a {@link TradeTable} and registers it in a bootstrap context.
 */
public final class TradeTableBuilder {
    private final BootstrapContext<TradeTable> ctx;
    private final TradeTableKeyImpl key;
    private final List<TradeTable.Offer> offers = new ArrayList<>();
    /**
     * The table's default supply basis until stock() is called.
     */
    private TradeTable.Stock stock = TradeTable.Stock.PLAYER;

    public TradeTableBuilder(BootstrapContext<TradeTable> ctx, TradeTableKey key) {
        this.ctx = ctx;
        // Only the resource key is kept, rewrapped in the implementation type.
        this.key = new TradeTableKeyImpl(key.key());
    }

    public TradeTableBuilder offer(TradeTable.Offer offer) {
        offers.add(offer);
        return this;
    }

    /** A one-item-price offer - see {@link TradeTable.Offer#of}. */
    public TradeTableBuilder offer(TradeTable.Cost cost, TradeTable.Result result, int maxUses, LootItemCondition... condition) {
        // List.of rejects null elements, so each passed condition must be non-null.
        return offer(new TradeTable.Offer(cost, Optional.empty(), result, maxUses, List.of(condition)));
    }

    /** A two-item-price offer - see {@link TradeTable.Offer#buyB}. */
    public TradeTableBuilder offer(
            TradeTable.Cost cost,
            TradeTable.Cost costB,
            TradeTable.Result result,
            int maxUses,
            LootItemCondition... condition
    ) {
        return offer(new TradeTable.Offer(cost, Optional.of(costB), result, maxUses, List.of(condition)));
    }

    /** The whole table's default supply basis - see {@link TradeTable.Stock}. */
    public TradeTableBuilder stock(TradeTable.Stock stock) {
        this.stock = stock;
        return this;
    }

    public TradeTable build() {
        // Snapshots the offers, so later offer() calls do not change a table that was already
        // built.
        return new TradeTable(List.copyOf(offers), stock);
    }

    /** Registers the built {@link TradeTable} under its {@link #key}. */
    public Holder.Reference<TradeTable> register() {
        // Builds a fresh table on every call from the offers collected so far.
        return ctx.register(key.key(), build());
    }
}
