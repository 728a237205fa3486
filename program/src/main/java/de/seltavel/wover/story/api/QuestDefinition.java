/*
 * Describes a data-driven quest and decodes it through CODEC, which runs validate on each decoded
 * record, so a malformed definition yields an error result. The nested records Requirement, Unique
 * and ShareRewards hold the optional relationship gate, uniqueness setting and reward-sharing
 * radius, and each has its own codec. After validation, stage ids are non-empty and distinct. That
 * lets indexOf map an id to a single position, while requiredNpc resolves which NPC a relationship
 * gate reads.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * <b>quest</b> — a titled sequence of stages with rewards, start triggers and an optional giver NPC.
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
    /**
     * When a field is absent, rewards and start become empty lists, hidden becomes true and unique
     * becomes empty, while title and stages are required. The trailing validate runs after the
     * record is built, so a definition that parses but breaks a rule still fails to decode.
     */
    public static final Codec<QuestDefinition> CODEC = RecordCodecBuilder.<QuestDefinition>create(b -> b.group(
            ComponentSerialization.CODEC.fieldOf("title").forGetter(QuestDefinition::title),
            Identifier.CODEC.optionalFieldOf("icon").forGetter(QuestDefinition::icon),
            NpcRegistry.KEY_CODEC.optionalFieldOf("giver").forGetter(QuestDefinition::giver),
            QuestStage.CODEC.listOf().fieldOf("stages").forGetter(QuestDefinition::stages),
            StoryEffect.CODEC.listOf().optionalFieldOf("rewards", List.of()).forGetter(QuestDefinition::rewards),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("hidden", true).forGetter(QuestDefinition::hidden),
            StoryTrigger.CODEC.listOf().optionalFieldOf("start", List.of()).forGetter(QuestDefinition::start),
            Requirement.CODEC.optionalFieldOf("requires_relationship").forGetter(QuestDefinition::requiresRelationship),
            Unique.CODEC.optionalFieldOf("unique", Optional.empty()).forGetter(QuestDefinition::unique),
            ShareRewards.CODEC.optionalFieldOf("share_rewards").forGetter(QuestDefinition::shareRewards)
    ).apply(b, QuestDefinition::new)).validate(QuestDefinition::validate);

    /**
     * Relationship gate. The codec reads min as a plain int with no range check, and an absent npc
     * makes requiredNpc fall back to the quest's giver.
     */
    public record Requirement(Optional<ResourceKey<NpcDefinition>> npc, int min) {
        public static final Codec<Requirement> CODEC = RecordCodecBuilder.create(b -> b.group(
                NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(Requirement::npc),
                com.mojang.serialization.Codec.INT.fieldOf("min").forGetter(Requirement::min)
        ).apply(b, Requirement::new));
    }

    /**
     * Uniqueness setting with an optional positive {@code window}.
     * JSON: {@code "unique": true} or {@code "unique": { "window": 24000 }}.
     */
    public record Unique(java.util.OptionalLong window) {
        /**
         * In the object form, a window of zero or below fails decoding. A missing window gives a
         * Unique with an empty OptionalLong, the same value that true decodes to. The getter
         * converts OptionalLong to Optional<Long> because the codec works on boxed values.
         */
        public static final Codec<Unique> OBJECT_CODEC = RecordCodecBuilder.create(b -> b.group(
                com.mojang.serialization.Codec.LONG.validate(w -> w > 0 ? com.mojang.serialization.DataResult.success(w) :
                                com.mojang.serialization.DataResult.error(() -> "window must be positive"))
                        .optionalFieldOf("window")
                        .forGetter(u -> u.window().isPresent() ? Optional.of(u.window().getAsLong()) : Optional.empty())
        ).apply(b, w -> new Unique(w.map(java.util.OptionalLong::of).orElseGet(java.util.OptionalLong::empty))));
        /**
         * Either tries the boolean form first, then the object. Decoding maps true to a windowless
         * Unique and false to empty, so false and an absent field mean the same. Encoding writes
         * the object when a window is present, true for a windowless Unique and false for empty,
         * so {"window": 24000} decodes to Unique(OptionalLong.of(24000)) and encodes back as that
         * object.
         */
        public static final Codec<Optional<Unique>> CODEC = Codec.either(com.mojang.serialization.Codec.BOOL, OBJECT_CODEC)
                .xmap(e -> e.map(b -> b ? Optional.of(new Unique(java.util.OptionalLong.empty())) : Optional.<Unique>empty(), Optional::of),
                        u -> u.map(x -> x.window().isPresent()
                                ? com.mojang.datafixers.util.Either.<Boolean, Unique>right(x)
                                : com.mojang.datafixers.util.Either.<Boolean, Unique>left(Boolean.TRUE))
                                .orElseGet(() -> com.mojang.datafixers.util.Either.<Boolean, Unique>left(Boolean.FALSE)));
    }

    /**
     * Reward-sharing setting with a {@code radius} between 1 and 1024.
     * JSON: {@code "share_rewards": { "radius": 48 }}; absent → no sharing.
     */
    public record ShareRewards(int radius) {
        /**
         * Radius is required inside the object. A value such as 0 or 2000 fails the intRange
         * check, and with it the whole quest fails to decode.
         */
        public static final Codec<ShareRewards> CODEC = RecordCodecBuilder.create(b -> b.group(
                com.mojang.serialization.Codec.intRange(1, 1024).fieldOf("radius").forGetter(ShareRewards::radius)
        ).apply(b, ShareRewards::new));
    }

    /** Constructor without relationship requirement, uniqueness and reward sharing. */
    public QuestDefinition(Component title, Optional<Identifier> icon, Optional<ResourceKey<NpcDefinition>> giver,
                           List<QuestStage> stages, List<StoryEffect> rewards, boolean hidden, List<StoryTrigger> start) {
        // Fills the three trailing settings with empty, the same values the codec produces when
        // those fields are absent.
        this(title, icon, giver, stages, rewards, hidden, start,
                Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Checks run in order and return the first broken rule: no stages, then a relationship gate
     * with neither npc nor giver, then each stage in list order for an empty id or an id already
     * seen.
     */
    public DataResult<QuestDefinition> validate() {
        if (stages.isEmpty()) {
            return DataResult.error(() -> "A quest needs at least one stage");
        }
        // A relationship-gated quest must know whose relationship to read: an explicit npc or a giver.
        if (requiresRelationship.isPresent() && requiresRelationship.get().npc().isEmpty() && giver.isEmpty()) {
            return DataResult.error(() -> "requires_relationship needs an npc or a giver");
        }
        Set<String> ids = new HashSet<>();
        for (QuestStage s : stages) {
            if (s.id().isEmpty()) {
                return DataResult.error(() -> "A quest stage needs an id");
            }
            // Set.add returns false on a repeat, so stages a, b, a fail at the third stage with
            // "Duplicate quest stage id a".
            if (!ids.add(s.id())) {
                return DataResult.error(() -> "Duplicate quest stage id " + s.id());
            }
        }
        return DataResult.success(this);
    }

    /** Returns the index of the stage with the given id, or {@code -1}. */
    public int indexOf(String stageId) {
        // Linear scan that returns the first match using a case-sensitive string compare, so for
        // stages [intro, fetch] the id fetch gives 1.
        for (int i = 0; i < stages.size(); i++) {
            if (stages.get(i).id().equals(stageId)) return i;
        }
        return -1;
    }

    /**
     * The NPC gating this quest's relationship requirement: the explicit {@code npc}, else the
     * {@code giver}. Empty when the quest has no relationship gate.
     */
    public Optional<ResourceKey<NpcDefinition>> requiredNpc() {
        // flatMap keeps an absent requirement empty. Inside a requirement, or() reads giver only
        // when npc is empty, so an explicit npc wins even when a giver is set.
        return requiresRelationship.flatMap(r -> r.npc().or(() -> giver));
    }
}
