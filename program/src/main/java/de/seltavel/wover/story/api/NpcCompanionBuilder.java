package de.seltavel.wover.story.api;

import com.mojang.serialization.JsonOps;

import de.seltavel.wover.story.impl.NpcCompanionKeyImpl;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

/**
 * Builds an {@link NpcCompanionDefinition} and registers it inside a data pack registry bootstrap. The leader and
 * the companion are both required.
 */
public final class NpcCompanionBuilder {
    private final BootstrapContext<NpcCompanionDefinition> ctx;
    private final NpcCompanionKeyImpl key;

    private ResourceKey<NpcDefinition> npc;
    private ResourceKey<NpcDefinition> companion;
    /**
     * These defaults match the codec's defaults for max_distance and order.
     */
    private int maxDistance = 6;
    private int order = 0;

    public NpcCompanionBuilder(BootstrapContext<NpcCompanionDefinition> ctx, NpcCompanionKey key) {
        this.ctx = ctx;
        this.key = new NpcCompanionKeyImpl(key.key());
    }

    /** The leader. */
    public NpcCompanionBuilder npc(NpcKey npc) {
        this.npc = npc.key();
        return this;
    }

    /** The accompanying character. */
    public NpcCompanionBuilder companion(NpcKey companion) {
        this.companion = companion.key();
        return this;
    }

    /** The furthest the two are spawned apart. */
    public NpcCompanionBuilder maxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
        return this;
    }

    /** The order among several companions. */
    public NpcCompanionBuilder order(int order) {
        this.order = order;
        return this;
    }

    public NpcCompanionDefinition build() {
        // Only the presence of the two keys is checked by hand. The same-character rule and the 1
        // to 32 range are left to the codec below.
        if (npc == null) {
            throw new IllegalStateException(key.key().identifier() + ": the leader is missing");
        }
        if (companion == null) {
            throw new IllegalStateException(key.key().identifier() + ": the companion is missing");
        }

        NpcCompanionDefinition definition = new NpcCompanionDefinition(npc, companion, maxDistance, order);
        // encoding runs the codec's checks, so an invalid definition fails here
        NpcCompanionDefinition.CODEC.encodeStart(
                        JsonOps.INSTANCE,
                        definition
                )
                .getOrThrow(msg -> new IllegalStateException(key.key().identifier() + ": " + msg));

        // The encoded JSON is discarded. Only the check matters, and the record itself is
        // returned.
        return definition;
    }

    public Holder.Reference<NpcCompanionDefinition> register() {
        // build() runs first, so a failed check throws before anything reaches the registry.
        return ctx.register(key.key(), build());
    }
}
