/*
 * Gates loot on the relationship value between the context's player and an NPC. The codec reads
 * the NPC key, a range that defaults to ANY and an optional stage expression. The range-only
 * constructor and builder leave the stage empty, while the Stages helper always pairs a stage
 * expression with an ANY range. test requires a player, a met flag and a present relationship
 * value, then checks both range and stage against that one value.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.api.StageExpression;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.advancements.predicates.MinMaxBounds;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Tests the relationship of the loot context's {@code player} with the named
 * NPC. The player must have met the NPC, and the relationship value must lie
 * in {@code range} and match the optional {@link StageExpression}, which the
 * {@link #relationship(NpcKey)} builder sets.
 */
public record NpcRelationshipCondition(ResourceKey<NpcDefinition> npc, MinMaxBounds.Ints range,
                                       Optional<StageExpression> stage) implements LootItemCondition {
    public static final MapCodec<NpcRelationshipCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcRelationshipCondition::npc),
            MinMaxBounds.Ints.CODEC.optionalFieldOf("range", MinMaxBounds.Ints.ANY)
                    .forGetter(NpcRelationshipCondition::range),
            StageExpression.CODEC.optionalFieldOf("stage").forGetter(NpcRelationshipCondition::stage)
    ).apply(i, NpcRelationshipCondition::new));

    /** Range-only constructor without a stage expression. */
    public NpcRelationshipCondition(ResourceKey<NpcDefinition> npc, MinMaxBounds.Ints range) {
        this(npc, range, Optional.empty());
    }

    public static LootItemCondition.Builder relationship(NpcKey npc, MinMaxBounds.Ints range) {
        // A range-only gate. Even with ANY bounds it still demands that the player has met the NPC
        // and has a relationship value.
        return () -> new NpcRelationshipCondition(npc.key(), range);
    }

    /**
     * Start a stage-expression relationship gate:
     * {@code relationship(npc).atMost(stage)} reads "relationship is
     * {@code stage} or worse".
     */
    public static Stages relationship(NpcKey npc) {
        return new Stages(npc);
    }

    /**
     * Fluent helper returned by relationship(NpcKey). Each method wraps one StageExpression
     * factory and leaves the range at ANY, so only the stage, the met flag and the value's
     * presence decide the result.
     */
    public record Stages(NpcKey npc) {
        /**
         * Every other Stages method funnels through here, so a change to how stage gates are built
         * belongs in this one method.
         */
        public LootItemCondition.Builder matches(StageExpression expression) {
            return () -> new NpcRelationshipCondition(npc.key(), MinMaxBounds.Ints.ANY, Optional.of(expression));
        }

        public LootItemCondition.Builder is(RelationshipStage stage) {
            return matches(StageExpression.is(stage));
        }

        public LootItemCondition.Builder not(RelationshipStage stage) {
            return matches(StageExpression.not(stage));
        }

        public LootItemCondition.Builder above(RelationshipStage stage) {
            return matches(StageExpression.above(stage));
        }

        public LootItemCondition.Builder atLeast(RelationshipStage stage) {
            return matches(StageExpression.atLeast(stage));
        }

        public LootItemCondition.Builder below(RelationshipStage stage) {
            return matches(StageExpression.below(stage));
        }

        public LootItemCondition.Builder atMost(RelationshipStage stage) {
            return matches(StageExpression.atMost(stage));
        }
    }

    @Override
    public MapCodec<NpcRelationshipCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext ctx) {
        ServerPlayer player = ConditionSupport.player(ctx);
        if (player == null) return false;
        NpcState state = ConditionSupport.state(ctx, npc);
        // An unmet player fails even when the range is ANY and no stage is set.
        if (!state.hasMet(player.getUUID())) return false;
        OptionalInt value = state.relationship(player.getUUID());
        // With a range of at least 10 and no stage, a value of 12 gives true and a value of 5
        // gives false. An empty value gives false before the range is consulted.
        return value.isPresent()
                && range.matches(value.getAsInt())
                && stage.map(e -> e.matches(value.getAsInt())).orElse(true);
    }
}
