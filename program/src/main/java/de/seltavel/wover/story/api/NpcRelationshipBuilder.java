/*
 * Collects one NPC relationship through chained setters, then build checks it and register stores
 * it in the bootstrap context under the builder's key. build throws an IllegalStateException
 * prefixed by the key's identifier, first for a missing npc, other or value, then for any error
 * the definition codec reports.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.JsonOps;

import de.seltavel.wover.story.impl.NpcRelationshipKeyImpl;

import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

public final class NpcRelationshipBuilder {
    private final BootstrapContext<NpcRelationshipDefinition> ctx;
    private final NpcRelationshipKeyImpl key;
    private ResourceKey<NpcDefinition> npc;
    private ResourceKey<NpcDefinition> other;
    private RelationshipValue value;
    private int order = 0;

    public NpcRelationshipBuilder(BootstrapContext<NpcRelationshipDefinition> ctx, NpcRelationshipKey key) {
        this.ctx = ctx;
        // Only the resource key of the passed key is kept, wrapped anew in NpcRelationshipKeyImpl.
        this.key = new NpcRelationshipKeyImpl(key.key());
    }

    /**
     * The character whose feelings you want to record.
     */
    public NpcRelationshipBuilder npc(NpcKey npc) {
        this.npc = npc.key();
        return this;
    }

    /**
     * The character they have this relationship with.
     */
    public NpcRelationshipBuilder toward(NpcKey other) {
        this.other = other.key();
        return this;
    }

    /**
     * The relationship value.
     */
    public NpcRelationshipBuilder value(int value) {
        // value and stage write the same field, so whichever is called last wins.
        this.value = RelationshipValue.of(value);
        return this;
    }

    /**
     * The relationship value.
     */
    public NpcRelationshipBuilder stage(RelationshipStage stage) {
        this.value = RelationshipValue.of(stage);
        return this;
    }

    /**
     * Set to break ties between relationship definitions, use when different rules can match.
     */
    public NpcRelationshipBuilder order(int order) {
        this.order = order;
        return this;
    }

    public NpcRelationshipDefinition build() {
        if (npc == null) throw new IllegalStateException("%s: the character is missing".formatted(key.key().identifier()));
        if (other == null) throw new IllegalStateException("%s: the other character is missing".formatted(key.key().identifier()));
        if (value == null) throw new IllegalStateException("%s: the value is missing".formatted(key.key().identifier()));

        var relationship = new NpcRelationshipDefinition(npc, other, value, order);
        // The encoded JSON is thrown away; encoding only runs the codec's checks, so a
        // relationship whose npc and toward are the same character fails here with "<id>: A
        // character has no relationship to themselves".
        NpcRelationshipDefinition.CODEC.encodeStart(JsonOps.INSTANCE, relationship).getOrThrow(
                msg -> new IllegalStateException("%s: %s".formatted(key.key().identifier(), msg))
        );
        return relationship;
    }

    public Holder.Reference<NpcRelationshipDefinition> register() {
        // Because build runs here, every missing field or codec error surfaces when the entry is
        // registered.
        return ctx.register(key.key(), build());
    }
}
