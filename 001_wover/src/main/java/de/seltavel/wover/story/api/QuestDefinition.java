/*
 * Describes a quest as an immutable record that is read from data through CODEC. The codec decodes
 * each field, fills in defaults for the optional ones and then runs validate, so a quest with no
 * stages or with bad stage ids fails to decode. The nested records each bring their own codec for
 * one optional part: the relationship requirement, uniqueness and reward sharing. At runtime,
 * indexOf and requiredNpc read the validated data, which is why they can rely on unique, non-empty
 * stage ids.
 */
package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Definition of a quest (a series of {@link QuestStage}s).
 */
public record QuestDefinition(
        Component title,
        Optional<Identifier> icon,
        Optional<ResourceKey<NpcDefinition>> giver,
        List<QuestStage> stages,
        List<StoryEffect> rewards,
        boolean hidden,
        List<StoryTrigger> start,
        Optional<Requirement> requiresRelationship,
        Optional<Unique> unique,
        Optional<ShareRewards> shareRewards
) {
    /** Requires at least {@code min} relationship with {@code npc} (defaulting to the {@link #giver}). */
    public record Requirement(Optional<ResourceKey<NpcDefinition>> npc, int min) {
        /**
         * The npc is optional and falls back to the giver through requiredNpc; min is any int, and
         * this codec applies no range check.
         */
        public static final Codec<Requirement> CODEC = RecordCodecBuilder.create(i -> i.group(
                NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(Requirement::npc),
                Codec.INT.fieldOf("min").forGetter(Requirement::min)
        ).apply(i, Requirement::new));
    }

    /** Marks a quest as unique, optionally limited to a time window. */
    public record Unique(OptionalLong window) {
        /** The object form, with an optional positive {@code window}. */
        public static final Codec<Unique> OBJECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.validate(w -> w > 0 ? DataResult.success(w) : DataResult.error(() -> "window must be positive"))
                        .optionalFieldOf("window").forGetter(u -> u.window.isPresent()
                                ? Optional.of(u.window.getAsLong())
                                : Optional.empty())
        ).apply(i, w -> new Unique(w.map(OptionalLong::of).orElseGet(OptionalLong::empty))));

        /** {@literal true} = unique without a window, otherwise the {@link #OBJECT_CODEC} form. */
        public static final Codec<Optional<Unique>> CODEC = Codec.either(
                Codec.BOOL,
                OBJECT_CODEC)
                .xmap(
                        e -> e.map(
                                b -> b ? Optional.of(new Unique(OptionalLong.empty())) : Optional.empty(),
                                Optional::of
                        ),
                        u -> u.map(
                                x -> x.window.isPresent() ? Either.<Boolean, Unique>right(x) : Either.<Boolean, Unique>left(true)
                        ).orElseGet(() -> Either.left(false))
                );
    }

    /** Rewards are shared within {@code radius}. */
    public record ShareRewards(int radius) {
        /**
         * A radius outside 1 to 1024 inclusive fails decoding, so a decoded value is always in
         * that range.
         */
        public static final Codec<ShareRewards> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 1024).fieldOf("radius").forGetter(ShareRewards::radius)
        ).apply(i, ShareRewards::new));
    }

    /**
     * Lets code build a quest without a relationship requirement, uniqueness or reward sharing;
     * all three are left empty.
     */
    public QuestDefinition(
            Component title,
            Optional<Identifier> icon,
            Optional<ResourceKey<NpcDefinition>> giver,
            List<QuestStage> stages,
            List<StoryEffect> rewards,
            boolean hidden,
            List<StoryTrigger> start
    ) {
        this(title, icon, giver, stages, rewards, hidden, start, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Only title and stages must be present. Rewards and start default to empty lists, hidden
     * defaults to true and unique defaults to empty. The validate step runs on each successful
     * decode, so invalid data is reported as a decode error instead of producing a quest.
     */
    public static final Codec<QuestDefinition> CODEC = RecordCodecBuilder.<QuestDefinition>create(i -> i.group(
                    ComponentSerialization.CODEC.fieldOf("title").forGetter(QuestDefinition::title),
                    Identifier.CODEC.optionalFieldOf("icon").forGetter(QuestDefinition::icon),
                    NpcRegistry.KEY_CODEC.optionalFieldOf("giver").forGetter(QuestDefinition::giver),
                    QuestStage.CODEC.listOf().fieldOf("stages").forGetter(QuestDefinition::stages),
                    StoryEffect.CODEC.listOf().optionalFieldOf("rewards", List.of()).forGetter(QuestDefinition::rewards),
                    Codec.BOOL.optionalFieldOf("hidden", true).forGetter(QuestDefinition::hidden),
                    StoryTrigger.CODEC.listOf().optionalFieldOf("start", List.of()).forGetter(QuestDefinition::start),
                    Requirement.CODEC.optionalFieldOf("requires_relationship").forGetter(QuestDefinition::requiresRelationship),
                    Unique.CODEC.optionalFieldOf("unique", Optional.<Unique>empty()).forGetter(QuestDefinition::unique),
                    ShareRewards.CODEC.optionalFieldOf("share_rewards").forGetter(QuestDefinition::shareRewards)
            ).apply(
                    i,
                    QuestDefinition::new
            )
    ).validate(QuestDefinition::validate);

    public DataResult<QuestDefinition> validate() {
        // An empty stage list is rejected because a quest needs at least one stage.
        if (stages.isEmpty()) return DataResult.error(() -> "A quest needs at least one stage");
        // Without this check, requiredNpc would return empty for a quest that does carry a
        // requirement.
        if (requiresRelationship.isPresent() && requiresRelationship.get().npc().isEmpty() && giver.isEmpty()) {
            return DataResult.error(() -> "requires_relationship needs an npc or a giver");
        }
        // HashSet.add returns false for an id it already holds; for stages "a", "b", "a" the third
        // stage fails.
        Set<String> ids = new HashSet<>();
        for (QuestStage stage : stages) {
            // An empty string id is rejected before the duplicate check runs.
            if (stage.id().isEmpty()) return DataResult.error(() -> "A quest stage needs an id");
            if (!ids.add(stage.id())) return DataResult.error(() -> "Duplicate quest stage id " + stage.id());
        }
        return DataResult.success(this);
    }

    /** The index of the {@code stage}, or {@literal -1} if there is no such stage. */
    public int indexOf(String stage) {
        // Scans the stages in order and returns the first match; validate keeps ids unique, so
        // there is at most one. For stages [intro, fetch], indexOf("fetch") gives 1.
        for (int i = 0; i < stages.size(); i++) if (stages.get(i).id().equals(stage)) return i;
        return -1;
    }

    /** The npc to base the requires_relationship requirement on (defaulting to the giver). */
    public Optional<ResourceKey<NpcDefinition>> requiredNpc() {
        // The requirement's own npc wins over the giver. The result is empty when there is no
        // requirement or when neither npc is set.
        return requiresRelationship.flatMap(r -> r.npc().or(() -> giver));
    }

}
