package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcGiftKeyImpl;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

public final class NpcGiftBuilder {
    private final BootstrapContext<NpcGiftDefinition> ctx;
    private final NpcGiftKeyImpl key;
    private ResourceKey<NpcDefinition> npc;
    /**
     * Defaults to 0, the same value the codec uses when "order" is absent.
     */
    private int order = 0;
    private GiftRule rule;

    /**
     * Keeps only the ResourceKey, wrapped in a new NpcGiftKeyImpl, whatever NpcKey implementation
     * is passed.
     */
    public NpcGiftBuilder(BootstrapContext<NpcGiftDefinition> ctx, NpcGiftKey key) {
        this.ctx = ctx;
        this.key = new NpcGiftKeyImpl(key.key());
    }

    /**
     * The character which gets the gift.
     */
    public NpcGiftBuilder npc(NpcKey npc) {
        this.npc = npc.key();
        return this;
    }

    /**
     * Set to break ties between gift definitions, use when different rules can match.
     */
    public NpcGiftBuilder order(int order) {
        this.order = order;
        return this;
    }

    /**
     * The rule that determines what to give.
     */
    public NpcGiftBuilder rule(GiftRule rule) {
        this.rule = rule;
        return this;
    }

    /**
     * The rule that determines what to give.
     */
    public NpcGiftBuilder rule(GiftRule.Builder rule) {
        return this.rule(rule.build());
    }

    /**
     * Throws IllegalStateException naming the gift id when npc or rule was never set. order may
     * stay at 0.
     */
    public NpcGiftDefinition build() {
        if (npc == null) throw new IllegalStateException("%s: the character is missing".formatted(key.key().identifier()));
        if (rule == null) throw new IllegalStateException("%s: the rule is missing".formatted(key.key().identifier()));

        return new NpcGiftDefinition(npc, order, rule);
    }

    /**
     * Builds and registers in one step, so a missing field fails during bootstrap.
     */
    public Holder.Reference<NpcGiftDefinition> register() {
        return ctx.register(key.key(), build());
    }
}
