package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcTradeKeyImpl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Fluent builder for {@link NpcTradeDefinition trade definitions} from datapack bootup - needs a {@link BootstrapContext}.
 */
public final class NpcTradeBuilder {
    private final BootstrapContext<NpcTradeDefinition> ctx;
    private final NpcTradeKeyImpl key;

    private ResourceKey<NpcDefinition> npc;
    private int order = 0;
    private ResourceKey<TradeTable> table;
    private final List<TradeTable.Offer> offers = new ArrayList<>();
    /**
     * Conditions from table() and offers() collect in one list for the single rule.
     */
    private final List<LootItemCondition> when = new ArrayList<>();

    /**
     * The rule of {@code key}, registered through {@link #register}.
     */
    public NpcTradeBuilder(BootstrapContext<NpcTradeDefinition> ctx, NpcTradeKey key) {
        this.ctx = ctx;
        this.key = new NpcTradeKeyImpl(key.key());
    }


    /**
     * The character the rule belongs to - must be present, unlike {@link #order}.
     */
    public NpcTradeBuilder npc(NpcKey npc) {
        this.npc = npc.key();
        return this;
    }

    /**
     * The order among several trade rules.
     */
    public NpcTradeBuilder order(int order) {
        this.order = order;
        return this;
    }

    /**
     * The offers from a trade table, with the conditions of the rule.
     */
    public NpcTradeBuilder table(TradeTableKey table, LootItemCondition... conditions) {
        // Calling this again replaces the table but keeps appending conditions.
        this.table = table.key();
        this.when.addAll(List.of(conditions));
        return this;
    }

    /**
     * Freely defined offers, with the conditions of the rule.
     */
    public NpcTradeBuilder offers(List<TradeTable.Offer> offers, LootItemCondition... conditions) {
        // An empty list adds no offers; build() then fails unless a table is set.
        this.offers.addAll(offers);
        this.when.addAll(List.of(conditions));
        return this;
    }


    /**
     * The finished definition.
     */
    public NpcTradeDefinition build() {
        if (npc == null)
            throw new IllegalStateException(key.key().identifier() + ": the character is missing");
        // For example, a table with no offers passes, while neither set or both set fails.
        if ((table != null) == !offers.isEmpty())
            // exactly one of table and offers must be set
            throw new IllegalStateException(key.key().identifier() + ": a trade rule needs exactly one of a table and (a non-empty list of) offers");
        // Each list is copied, and table is null when offers are used.
        return new NpcTradeDefinition(npc, order, new NpcDefinition.TradeRule(
                List.copyOf(when),
                table,
                List.copyOf(offers)
        ));
    }

    /**
     * Registers {@link #build} under the rule's key.
     */
    public Holder.Reference<NpcTradeDefinition> register() {
        return ctx.register(key.key(), build());
    }
}
