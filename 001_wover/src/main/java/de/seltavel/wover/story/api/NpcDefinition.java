package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.Nullable;

/**
 * The data definition of an NPC: how it looks and how it behaves.
 *
 * @param appearance      model, texture and related visuals
 * @param health          maximum health
 * @param regeneration    how the NPC heals
 * @param relationship    starting relationships and relationship changes
 * @param interaction     dialog used for interaction, if any
 * @param homeRadius      blocks around the home position that count as home
 * @param spawn           when and where this NPC appears in the story
 * @param speech          the NPC's speech
 * @param home            home behaviour
 * @param downed          how this NPC is downed and revived, or {@link Optional#empty() none}
 * @param onLostBody      how this NPC reacts to a lost body, or {@link Optional#empty() none}
 * @param sleepover       sleepover rules
 * @param trades          what the NPC trades, by condition
 * @param strollInterval  average ticks between strolls
 * @param visit           when the NPC visits
 * @param title           optional title
 * @param visibility      the NPC's visibility
 * @param relationshipBar who sees the relationship bar
 * @param gifts           the gift rules
 * @param tradeOptions    how the shop reads the relationship
 * @param movement        movement options
 */
public record NpcDefinition(
        Appearance appearance,
        int health,
        Regeneration regeneration,
        RelationshipSettings relationship,
        Optional<ResourceKey<DialogDefinition>> interaction,
        int homeRadius,
        Spawn spawn,
        NpcSpeech speech,
        Home home,
        Optional<Downed> downed,
        Optional<LostBodyResponse> onLostBody,
        Sleepover sleepover,
        List<TradeRule> trades,
        int strollInterval,
        Visit visit,
        Optional<String> title,
        NpcVisibility visibility,
        RelationshipBar relationshipBar,
        List<GiftRule> gifts,
        TradeOptions tradeOptions,
        Movement movement
) {
    /**
     * Average gap between strolls, in ticks.
     */
    public static final int DEFAULT_STROLL_INTERVAL = 60;
    /**
     * Must stay at least 1, the codec's lower bound for health.
     */
    public static final int DEFAULT_HEALTH = 200;
    /**
     * Must stay at least 0, the codec's lower bound for home_radius.
     */
    public static final int DEFAULT_HOME_RADIUS = 16;

    /**
     * Most fields are optional. The presentation fields are grouped into their own map codec so the builder
     * stays within its field limit.
     */
    public static final Codec<NpcDefinition> CODEC = RecordCodecBuilder.<NpcDefinition>create(i -> i.group(
            Appearance.CODEC.fieldOf("appearance").forGetter(NpcDefinition::appearance),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("health", DEFAULT_HEALTH).forGetter(NpcDefinition::health),
            Regeneration.CODEC.optionalFieldOf("regeneration", Regeneration.DEFAULT).forGetter(NpcDefinition::regeneration),
            RelationshipSettings.CODEC.optionalFieldOf("relationship", RelationshipSettings.DEFAULT).forGetter(NpcDefinition::relationship),
            DialogRegistry.KEY_CODEC.optionalFieldOf("interaction").forGetter(NpcDefinition::interaction),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("home_radius", DEFAULT_HOME_RADIUS).forGetter(NpcDefinition::homeRadius),
            Spawn.CODEC.optionalFieldOf("spawn", Spawn.NONE).forGetter(NpcDefinition::spawn),
            NpcSpeech.CODEC.optionalFieldOf("speech", NpcSpeech.NONE).forGetter(NpcDefinition::speech),
            Home.CODEC.optionalFieldOf("home", Home.DEFAULT).forGetter(NpcDefinition::home),
            Downed.CODEC.optionalFieldOf("downed").forGetter(NpcDefinition::downed),
            LostBodyResponse.CODEC.optionalFieldOf("on_lost_body").forGetter(NpcDefinition::onLostBody),
            Sleepover.CODEC.optionalFieldOf("sleepover", Sleepover.DEFAULT).forGetter(NpcDefinition::sleepover),
            TradeRule.CODEC.listOf().optionalFieldOf("trades", List.of()).forGetter(NpcDefinition::trades),
            Codec.INT.optionalFieldOf("stroll_interval", DEFAULT_STROLL_INTERVAL).forGetter(NpcDefinition::strollInterval),
            Visit.CODEC.optionalFieldOf("visit", Visit.DEFAULT).forGetter(NpcDefinition::visit),
            Presentation.CODEC.forGetter(d -> new Presentation(
                    d.title,
                    d.visibility,
                    d.relationshipBar,
                    d.gifts,
                    d.tradeOptions,
                    d.movement
            ))
    ).apply(i, (
            appearance,
            health,
            regeneration,
            relationship,
            interaction,
            homeRadius,
            spawn,
            speech,
            home,
            downed,
            onLostBody,
            sleepover,
            trades,
            strollInterval,
            visit,
            presentation
    ) -> new NpcDefinition(
            appearance,
            health,
            regeneration,
            relationship,
            interaction,
            homeRadius,
            spawn,
            speech,
            home,
            downed,
            onLostBody,
            sleepover,
            trades,
            strollInterval,
            visit,
            presentation.title(),
            presentation.visibility(),
            presentation.relationshipBar(),
            presentation.gifts(),
            presentation.tradeOptions(),
            presentation.movement()
    ))).validate(d -> d.spawn().downed() && (d.downed().isEmpty() || d.isNomad())
            ? DataResult.error(() -> "spawn.downed needs a downed section and no nomad")
            : DataResult.success(d)
    ).validate(d -> {
        // Gift ids must be unique within one NPC. HashSet.add returns false on a repeat, so the
        // first duplicate found is the one reported. This check runs only if the spawn.downed
        // check above passed, which needs a downed section and no nomad home whenever spawn.downed
        // is true. Codec.validate runs on encode as well as decode, so a definition built through
        // the constructors with repeated ids or a bad downed spawn fails to encode.
        Set<String> seen = new HashSet<>();
        for (var rule : d.gifts()) {
            if (!seen.add(rule.id())) {
                return DataResult.error(() -> "gifts: the id \"" + rule.id() + "\" is used twice");
            }
        }
        return DataResult.success(d);
    });

    /**
     * Each shorter constructor passes the same default the codec uses for the next trailing field,
     * so a definition built in code matches one decoded with those fields left out. Keep each
     * default in step with the codec when changing one. None of these constructors runs the
     * codec's checks; those apply only when decoding or encoding.
     */
    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover, List<TradeRule> trades, int strollInterval, Visit visit, Optional<String> title, NpcVisibility visibility, RelationshipBar relationshipBar, List<GiftRule> gifts, TradeOptions tradeOptions) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, trades, strollInterval, visit, title, visibility, relationshipBar, gifts, tradeOptions, Movement.DEFAULT);
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover, List<TradeRule> trades, int strollInterval, Visit visit, Optional<String> title, NpcVisibility visibility, RelationshipBar relationshipBar, List<GiftRule> gifts) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, trades, strollInterval, visit, title, visibility, relationshipBar, gifts, TradeOptions.DEFAULT);
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover, List<TradeRule> trades, int strollInterval, Visit visit, Optional<String> title, NpcVisibility visibility, RelationshipBar relationshipBar) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, trades, strollInterval, visit, title, visibility, relationshipBar, List.of());
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover, List<TradeRule> trades, int strollInterval, Visit visit, Optional<String> title, NpcVisibility visibility) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, trades, strollInterval, visit, title, visibility, RelationshipBar.PUBLIC);
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover, List<TradeRule> trades, int strollInterval, Visit visit, Optional<String> title) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, trades, strollInterval, visit, title, NpcVisibility.NONE);
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover, List<TradeRule> trades, int strollInterval, Visit visit) {
        // This constructor skips the title-only overload and fills title and visibility at once.
        // It yields the same result as calling that overload with an empty title.
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, trades, strollInterval, visit, Optional.empty(), NpcVisibility.NONE);
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover, List<TradeRule> trades, int strollInterval) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, trades, strollInterval, Visit.DEFAULT);
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover, List<TradeRule> trades) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, trades, DEFAULT_STROLL_INTERVAL);
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody, Sleepover sleepover) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, sleepover, List.of());
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed, Optional<LostBodyResponse> onLostBody) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, onLostBody, Sleepover.DEFAULT);
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home, Optional<Downed> downed) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, downed, Optional.empty());
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech, Home home) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, home, Optional.empty());
    }

    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn, NpcSpeech speech) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, speech, Home.DEFAULT);
    }

    /**
     * This is the shortest form, so spawn is always required here, although the codec defaults it
     * to Spawn.NONE.
     */
    public NpcDefinition(Appearance appearance, int health, Regeneration regeneration, RelationshipSettings relationship, Optional<ResourceKey<DialogDefinition>> interaction, int homeRadius, Spawn spawn) {
        this(appearance, health, regeneration, relationship, interaction, homeRadius, spawn, NpcSpeech.NONE);
    }

    /**
     * Whether this NPC keeps no home.
     */
    public boolean isNomad() {
        // Only the home section decides this; nothing else in the definition is consulted.
        return home.nomad();
    }

    /**
     * Whether this NPC sleeps at home: it is configured to sleep and is no {@linkplain #isNomad() nomad}.
     */
    public boolean sleepsAtHome() {
        // Nomad wins over sleeps: a nomad with sleeps=true still returns false.
        return home.sleeps() && !home.nomad();
    }

    /**
     * One row of {@link #trades()}: inline {@link #offers()} or a reference to a shared {@link TradeTable}.
     */
    public record TradeRule(
            List<LootItemCondition> when,
            @Nullable ResourceKey<TradeTable> table,
            List<TradeTable.Offer> offers
    ) {
        /**
         * The check fails when both a table and offers are given, and when neither is. An empty
         * offers list counts as no offers, so every decoded rule has either a table or at least
         * one offer. Like NpcDefinition's checks, this also runs on encode.
         */
        public static final Codec<TradeRule> CODEC = RecordCodecBuilder.<TradeRule>create(i -> i.group(
                LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("when", List.of()).forGetter(TradeRule::when),
                TradeTableRegistry.KEY_CODEC.optionalFieldOf("table").forGetter(r -> Optional.ofNullable(r.table)),
                TradeTable.Offer.CODEC.listOf().optionalFieldOf("offers", List.of()).forGetter(TradeRule::offers)
        ).apply(i, (when, table, offers) -> new TradeRule(when, table.orElse(null), offers))
        ).validate(r -> (r.table != null) == !r.offers.isEmpty()
                ? com.mojang.serialization.DataResult.error(
                        () -> "A trade rule needs exactly one of table and (a non-empty list of) offers")
                : com.mojang.serialization.DataResult.success(r));

        /**
         * A table rule keeps an empty offers list, which is the shape the codec check expects.
         */
        public TradeRule(List<LootItemCondition> when, ResourceKey<TradeTable> table) {
            this(when, table, List.of());
        }

        /**
         * Whether the offers live in this rule rather than {@link #table() in a shared table}.
         */
        public boolean inline() {
            // For a decoded rule, being inline also means offers is non-empty, because the codec
            // rejects rules with neither a table nor offers.
            return table == null;
        }

        /**
         * The shared table this rule draws from, or {@code null} for an {@link #inline()} rule.
         */
        public @Nullable ResourceKey<TradeTable> table() {
            // Declared by hand so the accessor carries @Nullable. Callers must check inline() or
            // null before using the key.
            return table;
        }
    }

    /**
     * How the shop reads the relationship.
     *
     * @param discount     percent discount per relationship stage
     * @param title        the shop screen's title; unset uses the default
     * @param openWhenIdle whether the shop opens when the NPC is idle
     */
    public record TradeOptions(
            Map<RelationshipStage, Integer> discount,
            Optional<Component> title,
            boolean openWhenIdle
    ) {
        /**
         * No stage discounts, default shop title, and the shop does not open while idle.
         */
        public static final TradeOptions DEFAULT = new TradeOptions(Map.of(), Optional.empty(), false);

        /**
         * Each stage maps to a percent from 1 to 99. Stages left out give no discount of their own
         * but can be outranked by a lower stage in discountAt.
         */
        public static final Codec<TradeOptions> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(RelationshipStage.CODEC, Codec.intRange(1, 99))
                        .optionalFieldOf("discount", Map.of())
                        .forGetter(TradeOptions::discount),
                ComponentSerialization.CODEC.optionalFieldOf("title").forGetter(TradeOptions::title),
                Codec.BOOL.optionalFieldOf("open_when_idle", false).forGetter(TradeOptions::openWhenIdle)
        ).apply(i, TradeOptions::new));

        /**
         * The discount of the highest stage whose minimum the relationship reaches, or {@code 0} if none.
         */
        public int discountAt(int relationship) {
            // Starting below every possible minimum lets any stage the relationship reaches win
            // the first comparison. For example, with discounts {stage with min 20 → 5, stage with
            // min 50 → 10}, a relationship of 60 gives 10, 30 gives 5 and 10 gives 0. An empty map
            // always gives 0.
            int best = Integer.MIN_VALUE;
            int off = 0;
            for (var entry : discount.entrySet()) {
                int from = entry.getKey().min();
                // The strict greater-than means that, of stages sharing one minimum, the first the
                // map yields keeps its discount.
                if (relationship >= from && from > best) {
                    best = from;
                    off = entry.getValue();
                }
            }
            // The codec allows only discounts from 1 to 99, so 0 here means no configured stage
            // was reached, not a zero-percent entry.
            return off;
        }
    }

    /**
     * Home life of the NPC.
     *
     * @param breakPenalty       relationship change for breaking blocks of the home
     * @param offerBonus         relationship change for an offer at the home
     * @param sleeps             whether the NPC sleeps at home
     * @param seek               whether the NPC seeks its home
     * @param seekRadius         radius used when seeking the home
     * @param nomad              whether the NPC keeps no home
     * @param structure          the structure that counts as this NPC's home, if any
     * @param offerBonusCooldown cooldown of the offer bonus; {@link #DEFAULT_OFFER_BONUS_COOLDOWN} uses
     *                           {@link #BED_LOSS_WINDOW}
     * @param bed                the NPC's bed, if any
     */
    public record Home(
            int breakPenalty,
            int offerBonus,
            boolean sleeps,
            boolean seek,
            int seekRadius,
            boolean nomad,
            Optional<ContentRef<Structure>> structure,
            long offerBonusCooldown,
            Optional<HomeBed> bed
    ) {
        public static final int DEFAULT_BREAK_PENALTY = -10;
        public static final int DEFAULT_OFFER_BONUS = 3;
        public static final int DEFAULT_SEEK_RADIUS = 48;
        /**
         * Sentinel for "not configured". bedLossWindow() swaps it for BED_LOSS_WINDOW, so read the
         * field through that method when a tick count is needed.
         */
        public static final long DEFAULT_OFFER_BONUS_COOLDOWN = -1;
        /** Seven days, in ticks. */
        public static final long BED_LOSS_WINDOW = 168000L;
        /**
         * Sleeps and seeks within 48 blocks, not a nomad. It has no structure or bed, and its
         * offer bonus cooldown is the sentinel, so bedLossWindow() gives BED_LOSS_WINDOW.
         */
        public static final Home DEFAULT = new Home(DEFAULT_BREAK_PENALTY, DEFAULT_OFFER_BONUS, true);

        /**
         * Bounds break_penalty and offer_bonus to ±200.
         */
        private static final int RANGE = 200;

        public Home(int breakPenalty, int offerBonus, boolean sleeps) {
            // The short forms default to seeking within DEFAULT_SEEK_RADIUS and not being a nomad,
            // matching the codec.
            this(breakPenalty, offerBonus, sleeps, true, DEFAULT_SEEK_RADIUS, false);
        }

        public Home(int breakPenalty, int offerBonus, boolean sleeps, boolean seek, int seekRadius, boolean nomad) {
            this(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, Optional.empty());
        }

        public Home(int breakPenalty, int offerBonus, boolean sleeps, boolean seek, int seekRadius, boolean nomad, Optional<ContentRef<Structure>> structure) {
            this(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, structure, DEFAULT_OFFER_BONUS_COOLDOWN);
        }

        public Home(int breakPenalty, int offerBonus, boolean sleeps, boolean seek, int seekRadius, boolean nomad, Optional<ContentRef<Structure>> structure, long offerBonusCooldown) {
            this(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, structure, offerBonusCooldown, Optional.empty());
        }

        /**
         * The configured {@link #offerBonusCooldown()}, or {@link #BED_LOSS_WINDOW} when it is the default.
         */
        public long bedLossWindow() {
            // -1 is a sentinel, not a duration. For example, a cooldown of -1 gives 168000, while
            // a configured 24000 gives 24000. Any other value, including 0, is returned unchanged.
            return offerBonusCooldown == DEFAULT_OFFER_BONUS_COOLDOWN ? BED_LOSS_WINDOW : offerBonusCooldown;
        }

        /**
         * seek_radius must be 1 to 512. offer_bonus_cooldown takes a story duration and defaults
         * to the -1 sentinel.
         */
        public static final Codec<Home> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(-RANGE, RANGE).optionalFieldOf("break_penalty", DEFAULT_BREAK_PENALTY).forGetter(Home::breakPenalty),
                Codec.intRange(-RANGE, RANGE).optionalFieldOf("offer_bonus", DEFAULT_OFFER_BONUS).forGetter(Home::offerBonus),
                Codec.BOOL.optionalFieldOf("sleeps", true).forGetter(Home::sleeps),
                Codec.BOOL.optionalFieldOf("seek", true).forGetter(Home::seek),
                Codec.intRange(1, 512).optionalFieldOf("seek_radius", DEFAULT_SEEK_RADIUS).forGetter(Home::seekRadius),
                Codec.BOOL.optionalFieldOf("nomad", false).forGetter(Home::nomad),
                ContentRef.codec(Registries.STRUCTURE).optionalFieldOf("structure").forGetter(Home::structure),
                StoryDuration.CODEC_OR_ONCE.optionalFieldOf("offer_bonus_cooldown", DEFAULT_OFFER_BONUS_COOLDOWN).forGetter(Home::offerBonusCooldown),
                HomeBed.CODEC.optionalFieldOf("bed").forGetter(Home::bed)
        ).apply(i, (breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, structure, offerBonusCooldown, bed) ->
                new Home(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, structure, offerBonusCooldown, bed)));
    }

    /**
     * When the NPC visits.
     *
     * @param when         the triggers
     * @param condition    loot conditions that must hold
     * @param chancePerDay chance of a visit per day, between 0 and 1
     * @param duration     how long a visit lasts, in ticks
     */
    public record Visit(List<StoryTrigger> when, List<LootItemCondition> condition, float chancePerDay, int duration) {
        /**
         * 24000 ticks is one in-game day.
         */
        public static final int DEFAULT_DURATION = 24000;
        /**
         * With a chance of 0 and no triggers, the NPC never visits.
         */
        public static final Visit DEFAULT = new Visit(List.of(), List.of(), 0.0f, DEFAULT_DURATION);

        /**
         * chance_per_day accepts 0 to 1 inclusive; a visit lasts at least 1 tick.
         */
        public static final Codec<Visit> CODEC = RecordCodecBuilder.create(i -> i.group(
                StoryTrigger.CODEC.listOf().optionalFieldOf("when", List.of()).forGetter(Visit::when),
                LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of()).forGetter(Visit::condition),
                Codec.floatRange(0.0f, 1.0f).optionalFieldOf("chance_per_day", 0.0f).forGetter(Visit::chancePerDay),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("duration", DEFAULT_DURATION).forGetter(Visit::duration)
        ).apply(i, Visit::new));
    }

    /**
     * Sleepover rules.
     *
     * @param minRelationship the minimum relationship
     * @param penalty         the relationship penalty
     * @param bonus           the relationship bonus
     */
    public record Sleepover(
            int minRelationship,
            int penalty,
            int bonus
    ) {
        public static final int DEFAULT_MIN = 60;
        public static final int DEFAULT_PENALTY = 5;
        public static final int DEFAULT_BONUS = 0;
        /**
         * Sleepover needs relationship 60, with penalty 5 and no bonus.
         */
        public static final Sleepover DEFAULT = new Sleepover(DEFAULT_MIN, DEFAULT_PENALTY, DEFAULT_BONUS);

        private static final int RANGE = 200;

        /**
         * The penalty must be 0 or more, while the bonus may be negative. min_relationship uses
         * the Relationship codec's own range.
         */
        public static final Codec<Sleepover> CODEC = RecordCodecBuilder.create(i -> i.group(
                Relationship.CODEC.optionalFieldOf("min_relationship", DEFAULT_MIN).forGetter(Sleepover::minRelationship),
                Codec.intRange(0, RANGE).optionalFieldOf("penalty", DEFAULT_PENALTY).forGetter(Sleepover::penalty),
                Codec.intRange(-RANGE, RANGE).optionalFieldOf("bonus", DEFAULT_BONUS).forGetter(Sleepover::bonus)
        ).apply(i, Sleepover::new));
    }

    /**
     * How this NPC is downed and revived.
     *
     * @param form           the downed form
     * @param altars         the blocks or block tags that act as altars; at least one
     * @param shrine         the shrine structure
     * @param cost           the revive cost, if any
     * @param comebackDialog the dialog played on revival, if any
     * @param teleportHome   whether the revived NPC is teleported home
     * @param boonCooldown   cooldown between revives
     */
    public record Downed(
            DownedForm form,
            List<ContentRef<Block>> altars,
            ContentRef<Structure> shrine,
            Optional<DownedCost> cost,
            Optional<ResourceKey<DialogDefinition>> comebackDialog,
            boolean teleportHome,
            long boonCooldown
    ) {
        /**
         * Sentinel for an unset boon cooldown. The same -1 is the codec default.
         */
        public static final long DEFAULT_BOON_COOLDOWN = -1L;

        public Downed(
                DownedForm form,
                List<ContentRef<Block>> altars,
                ContentRef<Structure> shrine,
                Optional<DownedCost> cost,
                Optional<ResourceKey<DialogDefinition>> comebackDialog,
                boolean teleportHome
        ) {
            // Only boonCooldown is defaulted; teleportHome must be given.
            this(form, altars, shrine, cost, comebackDialog, teleportHome, DEFAULT_BOON_COOLDOWN);
        }

        /**
         * The JSON key "altar" fills altars, and the check below rejects an empty list. form,
         * altar and shrine are required. teleport_home defaults to true here, but the constructors
         * take it explicitly.
         */
        public static final Codec<Downed> CODEC = RecordCodecBuilder.<Downed>create(i -> i.group(
                DownedForm.CODEC.fieldOf("form").forGetter(Downed::form),
                ContentRef.listCodec(Registries.BLOCK).fieldOf("altar").forGetter(Downed::altars),
                ContentRef.codec(Registries.STRUCTURE).fieldOf("shrine").forGetter(Downed::shrine),
                DownedCost.CODEC.optionalFieldOf("cost").forGetter(Downed::cost),
                DialogRegistry.KEY_CODEC.optionalFieldOf("comeback_dialog").forGetter(Downed::comebackDialog),
                Codec.BOOL.optionalFieldOf("teleport_home", true).forGetter(Downed::teleportHome),
                StoryDuration.CODEC_OR_ONCE.optionalFieldOf("boon_cooldown", DEFAULT_BOON_COOLDOWN).forGetter(Downed::boonCooldown)
        ).apply(i, Downed::new)).validate(d -> d.altars.isEmpty()
                ? DataResult.error(() -> "downed.altar needs at least one block or block tag")
                : DataResult.success(d));

        /**
         * True on the first altar entry that matches the block. An empty list returns false, which
         * only a definition built outside the codec can hold.
         */
        public boolean isAltar(BlockState state) {
            for (ContentRef<Block> altar : altars) {
                if (altar.matches(state.typeHolder())) return true;
            }
            return false;
        }

        public boolean isShrine(Holder<Structure> structure) {
            return shrine.matches(structure);
        }
    }

    /**
     * How an NPC looks.
     *
     * @param model    model resource
     * @param texture  texture resource
     * @param portrait portrait override, if any
     * @param face     where the head is on the texture; unset uses {@link Face#DEFAULT}
     * @param emissive emissive texture, if any
     * @param size     hitbox size, if any
     * @param hover    how far the model hovers, at most {@link #MAX_HOVER}
     * @param icon     the NPC's icon, if any
     */
    public record Appearance(
            Identifier model,
            Identifier texture,
            Optional<Identifier> portrait,
            Optional<Face> face,
            Optional<Identifier> emissive,
            Optional<Size> size,
            Optional<Float> hover,
            Optional<Identifier> icon
    ) {
        /**
         * Only the codec enforces this bound; withHover and the constructors accept any float.
         */
        public static final float MAX_HOVER = 1.5f;

        public static final Codec<Appearance> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("model").forGetter(Appearance::model),
                Identifier.CODEC.fieldOf("texture").forGetter(Appearance::texture),
                Identifier.CODEC.optionalFieldOf("portrait").forGetter(Appearance::portrait),
                Face.CODEC.optionalFieldOf("face").forGetter(Appearance::face),
                Identifier.CODEC.optionalFieldOf("emissive").forGetter(Appearance::emissive),
                Size.CODEC.optionalFieldOf("size").forGetter(Appearance::size),
                Codec.floatRange(0, MAX_HOVER).optionalFieldOf("hover").forGetter(Appearance::hover),
                Identifier.CODEC.optionalFieldOf("icon").forGetter(Appearance::icon)
        ).apply(i, Appearance::new));

        public Appearance(Identifier model, Identifier texture, Optional<Identifier> portrait, Optional<Face> face, Optional<Identifier> emissive, Optional<Size> size, Optional<Float> hover) {
            this(model, texture, portrait, face, emissive, size, hover, Optional.empty());
        }

        public Appearance(Identifier model, Identifier texture, Optional<Identifier> portrait, Optional<Face> face, Optional<Identifier> emissive) {
            this(model, texture, portrait, face, emissive, Optional.empty(), Optional.empty());
        }

        public Appearance(Identifier model, Identifier texture, Optional<Identifier> portrait, Optional<Face> face) {
            this(model, texture, portrait, face, Optional.empty());
        }

        /**
         * The two-identifier form leaves every optional part empty; resolvedFace() then uses
         * Face.DEFAULT.
         */
        public Appearance(Identifier model, Identifier texture) {
            this(model, texture, Optional.empty(), Optional.empty());
        }

        public Appearance(Identifier model, Identifier texture, Optional<Identifier> portrait) {
            this(model, texture, portrait, Optional.empty());
        }

        /**
         * The with… methods return a new Appearance with one field set and leave the receiver
         * unchanged.
         */
        public Appearance withPortrait(Identifier portrait) {
            return new Appearance(model, texture, Optional.of(portrait), face, emissive, size, hover, icon);
        }

        public Appearance withFace(Face face) {
            return new Appearance(model, texture, portrait, Optional.of(face), emissive, size, hover, icon);
        }

        public Appearance withEmissive(Identifier emissive) {
            return new Appearance(model, texture, portrait, face, Optional.of(emissive), size, hover, icon);
        }

        public Appearance withSize(Size size) {
            return new Appearance(model, texture, portrait, face, emissive, Optional.of(size), hover, icon);
        }

        public Appearance withHover(float hover) {
            return new Appearance(model, texture, portrait, face, emissive, size, Optional.of(hover), icon);
        }

        public Appearance withIcon(Identifier icon) {
            return new Appearance(model, texture, portrait, face, emissive, size, hover, Optional.of(icon));
        }

        /**
         * The {@link #face()} (or {@link Face#DEFAULT}) with the {@link #icon() icon} applied when one is set.
         */
        public Face resolvedFace() {
            // Face.CODEC does not read an icon, so a decoded face never carries one. The
            // appearance's icon is the only source, and when it is set it replaces whatever icon
            // the face holds.
            Face f = face.orElse(Face.DEFAULT);
            return icon.isPresent() ? f.withIcon(icon.get()) : f;
        }
    }

    /**
     * An NPC's hitbox, in blocks.
     *
     * @param width     horizontal size
     * @param height    total height
     * @param eyeHeight eye position above the feet, if set
     */
    public record Size(float width, float height, Optional<Float> eyeHeight) {
        /**
         * Width and height must be between 0.1 and 8 blocks. eye_height may be 0 and is not
         * checked against height.
         */
        public static final Codec<Size> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0.1f, 8.0f).fieldOf("width").forGetter(Size::width),
                Codec.floatRange(0.1f, 8.0f).fieldOf("height").forGetter(Size::height),
                Codec.floatRange(0.0f, 8.0f).optionalFieldOf("eye_height").forGetter(Size::eyeHeight)
        ).apply(i, Size::new));

        /**
         * Leaves eye height unset.
         */
        public Size(float width, float height) {
            this(width, height, Optional.empty());
        }
    }

    /**
     * Where the head is on an NPC's texture, in pixel coordinates.
     *
     * @param overlay the outer-layer position, if any
     * @param icon    the icon applied to the face, if any
     */
    public record Face(int u, int v, int w, int h, Optional<Overlay> overlay, Optional<Identifier> icon) {
        /**
         * Face.CODEC draws its u, v, w and h defaults from these values, but not the overlay. A
         * face object given without an overlay decodes with no overlay, unlike DEFAULT. Only an
         * absent face falls back to DEFAULT, through resolvedFace().
         */
        public static final Face DEFAULT = new Face(8, 8, 8, 8, Optional.of(new Overlay(40, 8)));

        public Face(int u, int v, int w, int h, Optional<Overlay> overlay) {
            this(u, v, w, h, overlay, Optional.empty());
        }

        public Face withIcon(Identifier icon) {
            return new Face(u, v, w, h, overlay, Optional.of(icon));
        }

        public record Overlay(int u, int v) {
            public static final Codec<Overlay> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.intRange(0, 8192).fieldOf("u").forGetter(Overlay::u),
                    Codec.intRange(0, 8192).fieldOf("v").forGetter(Overlay::v)
            ).apply(i, Overlay::new));
        }

        /**
         * Offsets may be 0 but width and height must be at least 1. Icon is left out here and
         * added only by withIcon.
         */
        public static final Codec<Face> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 8192).optionalFieldOf("u", DEFAULT.u).forGetter(Face::u),
                Codec.intRange(0, 8192).optionalFieldOf("v", DEFAULT.v).forGetter(Face::v),
                Codec.intRange(1, 8192).optionalFieldOf("w", DEFAULT.w).forGetter(Face::w),
                Codec.intRange(1, 8192).optionalFieldOf("h", DEFAULT.h).forGetter(Face::h),
                Overlay.CODEC.optionalFieldOf("overlay").forGetter(Face::overlay)
        ).apply(i, Face::new));
    }

    /**
     * Regeneration.
     *
     * @param amount           health restored per regeneration step
     * @param interval         ticks between regeneration steps
     * @param delayAfterDamage ticks after damage before regeneration resumes
     */
    public record Regeneration(float amount, int interval, int delayAfterDamage) {
        /**
         * Heals 2 health every 20 ticks, which is one second at 20 ticks per second, starting 60
         * ticks after the last damage.
         */
        public static final Regeneration DEFAULT = new Regeneration(2.0f, 20, 60);

        /**
         * Interval must be at least 1 tick. Amount may be 0, which turns healing off without
         * removing the section.
         */
        public static final Codec<Regeneration> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("amount", DEFAULT.amount).forGetter(Regeneration::amount),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("interval", DEFAULT.interval).forGetter(Regeneration::interval),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("delay_after_damage", DEFAULT.delayAfterDamage).forGetter(Regeneration::delayAfterDamage)
        ).apply(i, Regeneration::new));
    }

    /**
     * The relationships a new NPC starts with, and how relationships change.
     *
     * <p>Each NPC start is a {@link RelationshipValue}: either a number or a {@link RelationshipStage},
     * which is rolled when it is needed.</p>
     *
     * @param initialPlayer the starting relationship towards the player
     * @param npcs          numeric starting relationships towards other NPCs
     * @param npcStages     stage-based starting relationships towards other NPCs
     * @param hurt          relationship change when the NPC is hurt
     * @param downed        relationship change when the NPC is downed
     * @param exclusive     exclusivity settings, if any
     */
    public record RelationshipSettings(
            IntProvider initialPlayer,
            Map<ResourceKey<NpcDefinition>, Integer> npcs,
            Map<ResourceKey<NpcDefinition>, RelationshipStage> npcStages,
            int hurt,
            int downed,
            Optional<Exclusive> exclusive
    ) {
        public static final int DEFAULT_HURT = -2;
        public static final int DEFAULT_DOWNED = -15;
        /**
         * The player starts at a constant 0. There are no NPC starts, the hurt and downed deltas
         * are the defaults below, and there is no exclusivity.
         */
        public static final RelationshipSettings DEFAULT = new RelationshipSettings(ConstantInt.of(0), Map.of());

        /**
         * Bounds the hurt and downed relationship changes to ±200.
         */
        private static final int RANGE = 200;

        /**
         * The {@code npcs} field holds numbers and stages together; {@link #ofValues} splits them.
         */
        public static final Codec<RelationshipSettings> CODEC = RecordCodecBuilder.<RelationshipSettings>create(i -> i.group(
                RelationshipValue.PROVIDER_CODEC.optionalFieldOf("initial_player", ConstantInt.of(0)).forGetter(RelationshipSettings::initialPlayer),
                Codec.unboundedMap(NpcRegistry.KEY_CODEC, RelationshipValue.CODEC).optionalFieldOf("npcs", Map.of()).forGetter(RelationshipSettings::npcValues),
                Codec.intRange(-RANGE, RANGE).optionalFieldOf("hurt", DEFAULT_HURT).forGetter(RelationshipSettings::hurt),
                Codec.intRange(-RANGE, RANGE).optionalFieldOf("downed", DEFAULT_DOWNED).forGetter(RelationshipSettings::downed),
                Exclusive.CODEC.optionalFieldOf("exclusive").forGetter(RelationshipSettings::exclusive)
        ).apply(i, RelationshipSettings::ofValues));

        /**
         * Numbers only, with default hurt and downed deltas and no exclusivity.
         */
        public RelationshipSettings(IntProvider initialPlayer, Map<ResourceKey<NpcDefinition>, Integer> npcs) {
            this(initialPlayer, npcs, DEFAULT_HURT, DEFAULT_DOWNED, Optional.empty());
        }

        /**
         * Leaves the stage map empty, so every NPC start given here is a fixed number.
         */
        public RelationshipSettings(IntProvider initialPlayer, Map<ResourceKey<NpcDefinition>, Integer> npcs, int hurt, int downed, Optional<Exclusive> exclusive) {
            this(initialPlayer, npcs, Map.of(), hurt, downed, exclusive);
        }

        /**
         * The codec's read side: numbers stay numbers, stages go into their own map.
         */
        public static RelationshipSettings ofValues(
                IntProvider initialPlayer,
                Map<ResourceKey<NpcDefinition>, RelationshipValue> npcs,
                int hurt,
                int downed,
                Optional<Exclusive> exclusive
        ) {
            // Linked maps keep the decoded key order, and each key lands in exactly one of the two
            // maps.
            Map<ResourceKey<NpcDefinition>, Integer> numbers = new LinkedHashMap<>();
            Map<ResourceKey<NpcDefinition>, RelationshipStage> stages = new LinkedHashMap<>();
            npcs.forEach((key, value) -> {
                if (value.isStage()) {
                    // This relies on a stage value always holding a stage; orElseThrow fails
                    // otherwise.
                    stages.put(key, value.stage().orElseThrow());
                } else {
                    // This relies on every non-stage value holding a number; getAsInt throws when
                    // it is empty.
                    numbers.put(key, value.number().getAsInt());
                }
            });
            // The decoded maps are wrapped as unmodifiable. Maps given to the public constructors
            // are stored as passed.
            return new RelationshipSettings(
                    initialPlayer,
                    Collections.unmodifiableMap(numbers),
                    Collections.unmodifiableMap(stages),
                    hurt, downed, exclusive
            );
        }

        /**
         * Every configured NPC start as codec values – numbers as numbers, stages as stages.
         */
        public Map<ResourceKey<NpcDefinition>, RelationshipValue> npcValues() {
            // Numbers are written first and stages second. Decoded maps come back grouped that way
            // rather than in their original order, and a key present in both maps ends up as its
            // stage. The result is a fresh map each call.
            Map<ResourceKey<NpcDefinition>, RelationshipValue> all = new LinkedHashMap<>();
            npcs.forEach((key, value) -> all.put(key, RelationshipValue.of(value)));
            npcStages.forEach((key, stage) -> all.put(key, RelationshipValue.of(stage)));
            return all;
        }

        /**
         * The starting relationship towards {@code other} (stages rolled with {@code random}), or empty
         * when none is configured.
         */
        public OptionalInt initialNpc(ResourceKey<NpcDefinition> other, RandomSource random) {
            // Numbers take precedence over stages for the same key. A stage is rolled anew on
            // every call, so two calls can return different values for one NPC.
            Integer number = npcs.get(other);
            if (number != null) return OptionalInt.of(number);
            RelationshipStage stage = npcStages.get(other);
            return stage != null ? OptionalInt.of(RelationshipValue.roll(stage, random)) : OptionalInt.empty();
        }

        /**
         * See {@link #exclusive()}.
         *
         * @param threshold the relationship threshold
         */
        public record Exclusive(int threshold) {
            /**
             * Threshold must lie between -99 and 100.
             */
            public static final Codec<Exclusive> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.intRange(-99, 100).fieldOf("threshold").forGetter(Exclusive::threshold)
            ).apply(i, Exclusive::new));
        }
    }

    /**
     * When and where this NPC appears in the story.
     *
     * @param when         the triggers
     * @param where        the spawn locations
     * @param condition    loot conditions that must hold
     * @param with         another NPC to spawn next to, if any
     * @param withDistance maximum distance to {@code with}
     * @param downed       whether this NPC starts downed
     */
    public record Spawn(
            List<StoryTrigger> when,
            List<NpcSpawnLocation> where,
            List<LootItemCondition> condition,
            Optional<ResourceKey<NpcDefinition>> with,
            int withDistance,
            boolean downed
    ) {
        public static final int DEFAULT_WITH_DISTANCE = 6;

        /**
         * No triggers, locations or conditions, no companion NPC, distance 6, and not downed.
         */
        public static final Spawn NONE = new Spawn(List.of(), List.of(), List.of());

        /**
         * Starts not downed, so the spawn.downed check in NpcDefinition never applies.
         */
        public Spawn(List<StoryTrigger> when, List<NpcSpawnLocation> where, List<LootItemCondition> condition, Optional<ResourceKey<NpcDefinition>> with, int withDistance) {
            this(when, where, condition, with, withDistance, false);
        }

        public Spawn(List<StoryTrigger> when, List<NpcSpawnLocation> where, List<LootItemCondition> condition) {
            this(when, where, condition, Optional.empty(), DEFAULT_WITH_DISTANCE);
        }

        public Spawn(List<StoryTrigger> when, List<NpcSpawnLocation> where) {
            this(when, where, List.of());
        }

        /**
         * The JSON key is "max_distance", not the field name. It accepts 1 to 32 and defaults to
         * 6.
         */
        public static final Codec<Spawn> CODEC = RecordCodecBuilder.<Spawn>create(i -> i.group(
                StoryTrigger.CODEC.listOf().optionalFieldOf("when", List.of()).forGetter(Spawn::when),
                NpcSpawnLocation.CODEC.listOf().optionalFieldOf("where", List.of()).forGetter(Spawn::where),
                LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of()).forGetter(Spawn::condition),
                NpcRegistry.KEY_CODEC.optionalFieldOf("with").forGetter(Spawn::with),
                Codec.intRange(1, 32).optionalFieldOf("max_distance", DEFAULT_WITH_DISTANCE).forGetter(Spawn::withDistance),
                Codec.BOOL.optionalFieldOf("downed", false).forGetter(Spawn::downed)
        ).apply(i, Spawn::new));
    }

    /**
     * Movement options.
     *
     * <p>Teleporting when stuck is on by default.</p>
     *
     * @param teleportWhenStuck whether the NPC may teleport when its path is stuck
     * @param unseenWait        ticks to wait unseen before teleporting
     * @param minDistance       minimum distance for teleporting
     */
    public record Movement(boolean teleportWhenStuck, int unseenWait, int minDistance) {
        /**
         * 600 ticks is 30 seconds at 20 ticks per second.
         */
        public static final int DEFAULT_UNSEEN_WAIT = 600; // 30 s
        public static final int DEFAULT_MIN_DISTANCE = 128;
        /**
         * Teleporting when stuck is on by default, after 600 unseen ticks and from at least 128
         * blocks.
         */
        public static final Movement DEFAULT = new Movement(true, DEFAULT_UNSEEN_WAIT, DEFAULT_MIN_DISTANCE);

        /**
         * unseen_wait is read as a story duration in long ticks and narrowed to an int; on encode
         * the int is widened back.
         */
        public static final Codec<Movement> CODEC = RecordCodecBuilder.<Movement>create(i -> i.group(
                Codec.BOOL.optionalFieldOf("teleport_when_stuck", true).forGetter(Movement::teleportWhenStuck),
                StoryDuration.CODEC.xmap(Long::intValue, Integer::longValue).optionalFieldOf("unseen_wait", DEFAULT_UNSEEN_WAIT).forGetter(Movement::unseenWait),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("min_distance", DEFAULT_MIN_DISTANCE).forGetter(Movement::minDistance)
        ).apply(i, Movement::new));
    }

    /**
     * The presentation fields of {@link NpcDefinition}, grouped into one map codec.
     *
     * @param title           optional title
     * @param visibility      the NPC's visibility
     * @param relationshipBar who sees the relationship bar
     * @param gifts           the gift rules
     * @param tradeOptions    how the shop reads the relationship (see {@link TradeOptions})
     * @param movement        movement options (see {@link Movement})
     */
    private record Presentation(
            Optional<String> title,
            NpcVisibility visibility,
            RelationshipBar relationshipBar,
            List<GiftRule> gifts,
            TradeOptions tradeOptions,
            Movement movement
    ) {
        /**
         * As a MapCodec inside the parent group, these keys sit at the same level as "health" or
         * "spawn" in the NPC object, not under a nested key. Adding a key here that is already
         * used there would clash.
         */
        static final MapCodec<Presentation> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("title").forGetter(Presentation::title),
                NpcVisibility.CODEC.optionalFieldOf("visibility", NpcVisibility.NONE).forGetter(Presentation::visibility),
                RelationshipBar.CODEC.optionalFieldOf("relationship_bar", RelationshipBar.PUBLIC).forGetter(Presentation::relationshipBar),
                GiftRule.CODEC.listOf().optionalFieldOf("gifts", List.of()).forGetter(Presentation::gifts),
                TradeOptions.CODEC.optionalFieldOf("trade_options", TradeOptions.DEFAULT).forGetter(Presentation::tradeOptions),
                Movement.CODEC.optionalFieldOf("movement", Movement.DEFAULT).forGetter(Presentation::movement)
        ).apply(i, Presentation::new));
    }

}
