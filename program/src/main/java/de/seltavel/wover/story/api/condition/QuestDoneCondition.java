package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.QuestBy;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestKey;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.impl.ConditionSupport;
import de.seltavel.wover.story.impl.Quests;
import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * True when a player's state in a quest matches a given {@link Check} —
 * with {@code status} omitted the check defaults to {@code COMPLETED};
 * an optional {@code by} narrows the check.
 */
public record QuestDoneCondition(ResourceKey<QuestDefinition> quest, Check status, Optional<QuestBy> by) implements LootItemCondition {

    /**
     * What about the quest a gate checks: one of the {@link QuestStatus}
     * values, or {@link #NOT_STARTED}, {@link #STARTED} or {@link #FINISHED}.
     */
    public enum Check {
        /**
         * NOT_STARTED, STARTED and FINISHED have no QuestStatus counterpart; of() never returns
         * them.
         */
        ACTIVE, COMPLETED, FAILED, NOT_STARTED, STARTED, FINISHED;

        public static final Codec<Check> CODEC = WoverCodecs.enumOf(Check.class);

        public static Check of(QuestStatus status) {
            // A switch with no default: a new QuestStatus constant fails to compile here until it
            // is mapped.
            return switch (status) {
                case ACTIVE -> ACTIVE;
                case COMPLETED -> COMPLETED;
                case FAILED -> FAILED;
            };
        }
    }

    /**
     * An omitted status decodes as COMPLETED, and COMPLETED is left out again on encode. by is
     * absent unless given.
     */
    public static final MapCodec<QuestDoneCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(QuestDoneCondition::quest),
            Check.CODEC.optionalFieldOf("status", Check.COMPLETED).forGetter(QuestDoneCondition::status),
            QuestBy.CODEC.optionalFieldOf("by").forGetter(QuestDoneCondition::by)
    ).apply(inst, QuestDoneCondition::new));

    /** A coarse status without a {@code by}. */
    public QuestDoneCondition(ResourceKey<QuestDefinition> quest, QuestStatus status) {
        this(quest, Check.of(status), Optional.empty());
    }

    /** A coarse status with {@code by}. */
    public QuestDoneCondition(ResourceKey<QuestDefinition> quest, QuestStatus status, Optional<QuestBy> by) {
        this(quest, Check.of(status), by);
    }

    /** A coarse check (any {@link Check}) without a {@code by}. */
    public QuestDoneCondition(ResourceKey<QuestDefinition> quest, Check check) {
        this(quest, check, Optional.empty());
    }

    public static LootItemCondition.Builder completed(QuestKey quest) {
        // Same as status(quest, COMPLETED): no by, so the check is not narrowed.
        return status(quest, QuestStatus.COMPLETED);
    }

    public static LootItemCondition.Builder status(QuestKey quest, QuestStatus status) {
        return () -> new QuestDoneCondition(quest.key(), status);
    }

    public static LootItemCondition.Builder status(QuestKey quest, Check check) {
        return () -> new QuestDoneCondition(quest.key(), check);
    }

    /** Gate on a specific {@code by}, with the {@code COMPLETED} check. */
    public static LootItemCondition.Builder completed(QuestKey quest, QuestBy by) {
        // Unlike completed(quest), this narrows the COMPLETED check to the given by.
        return () -> new QuestDoneCondition(quest.key(), Check.COMPLETED, Optional.of(by));
    }

    /** The {@code NOT_STARTED} check without a {@code by}. */
    public static LootItemCondition.Builder notStarted(QuestKey quest) {
        return status(quest, Check.NOT_STARTED);
    }

    /** The {@code NOT_STARTED} check for the given {@code by}. */
    public static LootItemCondition.Builder notStarted(QuestKey quest, QuestBy by) {
        return () -> new QuestDoneCondition(quest.key(), Check.NOT_STARTED, Optional.of(by));
    }

    /** The {@code STARTED} check without a {@code by}. */
    public static LootItemCondition.Builder started(QuestKey quest) {
        return status(quest, Check.STARTED);
    }

    /** The {@code FINISHED} check without a {@code by}. */
    public static LootItemCondition.Builder finished(QuestKey quest) {
        return status(quest, Check.FINISHED);
    }

    /** The {@code FINISHED} check for the given {@code by}. */
    public static LootItemCondition.Builder finished(QuestKey quest, QuestBy by) {
        return () -> new QuestDoneCondition(quest.key(), Check.FINISHED, Optional.of(by));
    }

    @Override
    public MapCodec<QuestDoneCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // Every check reads the player's quest state, so THIS_ENTITY is always declared.
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        ServerPlayer sp = ConditionSupport.player(context);
        // Without a player in the context this is false for every check, NOT_STARTED included.
        return sp != null && Quests.hasCheck(sp, quest, status, by);
    }
}
