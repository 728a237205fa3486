/*
 * Describes an npc as immutable data read through Mojang's DataFixerUpper codecs. A top-level
 * record of twenty-one components is built from nested records, and each nested record carries its
 * own codec, defaults and range checks. NpcDefinition.CODEC decodes fourteen components directly
 * and the other seven through a private flat map codec, then runs two checks across the whole
 * definition. A chain of shorter constructors lets code build definitions by hand; each fills one
 * default and delegates to a longer one, and none runs the codec checks. Helper methods turn the
 * stored data into starting relationship values, trade discounts, altar and shrine matches, the
 * resolved face and the bed-loss window.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.api.processors.SignTextProcessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiFunction;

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
 * The data-driven definition of an npc: its looks, health, relationships, spawn rules, home,
 * trades and presentation.
 */
public record NpcDefinition(
        Appearance appearance,
        /// Base npc health
        int health,
        Regeneration regeneration,
        /// Relationship to the player and others present in the world.
        RelationshipSettings relationship,
        int homeRadius,
        /// Where the npc appears in the world.
        Spawn spawn,
        NpcSpeech speech,
        Home home,
        Optional<NpcDefinition.Downed> downed,
        Optional<LostBodyResponse> onLostBody,
        Sleepover sleepover,
        /// What the npc trades with the player.
        List<NpcDefinition.TradeRule> trades,
        int strollInterval,
        Visit visit,
        Optional<String> title,
        NpcVisibility visibility,
        RelationshipBar relationshipBar,
        List<GiftRule> gifts,
        TradeOptions tradeOptions,
        Movement movement,
        /// The screen opened as this npc's introduction.
        Optional<ResourceKey<ScreenDefinition>> introduction
) {
    /**
     * Default for stroll_interval when the key is absent. The codec reads this key as a plain int
     * with no range check, so zero or negative values decode as given.
     */
    public static final int DEFAULT_STROLL_INTERVAL = 60;
    /**
     * Default for the optional health key. The codec rejects values below 1, so every decoded
     * definition has at least 1 health; the constructors accept any int.
     */
    public static final int DEFAULT_HEALTH = 200;
    /**
     * Default for home_radius; the codec accepts 0 and above.
     */
    public static final int DEFAULT_HOME_RADIUS = 16;
    /**
     * The seven Presentation fields come from a MapCodec, so their keys sit beside the others, not
     * in a nested object; group accepts at most sixteen parts, so twenty-one could not be listed
     * here. Encoding builds a Presentation from the seven components. An object with only an
     * appearance decodes to the same values as the six-argument constructor given DEFAULT_HEALTH,
     * Regeneration.DEFAULT, RelationshipSettings.DEFAULT, DEFAULT_HOME_RADIUS and Spawn.NONE. The
     * two validate steps run in order, and the first error stops decoding.
     */
    public static final Codec<NpcDefinition> CODEC = RecordCodecBuilder.<NpcDefinition>create(in -> in.group(
            Appearance.CODEC.fieldOf("appearance")
                            .forGetter(NpcDefinition::appearance),
            Codec.intRange(1, Integer.MAX_VALUE)
                 .optionalFieldOf("health", DEFAULT_HEALTH)
                 .forGetter(NpcDefinition::health),
            Regeneration.CODEC
                    .optionalFieldOf("regeneration", Regeneration.DEFAULT)
                    .forGetter(NpcDefinition::regeneration),
            RelationshipSettings.CODEC.optionalFieldOf("relationship", RelationshipSettings.DEFAULT)
                                      .forGetter(NpcDefinition::relationship),
            Codec.intRange(0, Integer.MAX_VALUE)
                 .optionalFieldOf("home_radius", DEFAULT_HOME_RADIUS)
                 .forGetter(NpcDefinition::homeRadius),
            Spawn.CODEC.optionalFieldOf("spawn", Spawn.NONE).forGetter(NpcDefinition::spawn),
            NpcSpeech.CODEC.optionalFieldOf("speech", NpcSpeech.NONE)
                           .forGetter(NpcDefinition::speech),
            Home.CODEC.optionalFieldOf("home", Home.DEFAULT).forGetter(NpcDefinition::home),
            Downed.CODEC.optionalFieldOf("downed").forGetter(NpcDefinition::downed),
            LostBodyResponse.CODEC.optionalFieldOf("on_lost_body")
                                  .forGetter(NpcDefinition::onLostBody),
            Sleepover.CODEC.optionalFieldOf("sleepover", Sleepover.DEFAULT)
                           .forGetter(NpcDefinition::sleepover),
            TradeRule.CODEC.listOf()
                           .optionalFieldOf("trades", List.of())
                           .forGetter(NpcDefinition::trades),
            Codec.INT
                    .optionalFieldOf("stroll_interval", DEFAULT_STROLL_INTERVAL)
                    .forGetter(NpcDefinition::strollInterval),
            Visit.CODEC.optionalFieldOf("visit", Visit.DEFAULT).forGetter(NpcDefinition::visit),
            // The presentation fields are read through their own map codec.
            Presentation.CODEC.forGetter(d -> new Presentation(
                    d.title,
                    d.visibility,
                    d.relationshipBar,
                    d.gifts,
                    d.tradeOptions,
                    d.movement,
                    d.introduction
            ))
    ).apply(in, (
            appearance,
            health,
            regeneration,
            relationship,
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
            presentation.movement(),
            presentation.introduction()
    ))).validate(d -> d.spawn().downed() && (d.downed().isEmpty() || d.isNomad())
            ? DataResult.error(() -> "spawn.downed needs a downed section and no nomad")
            : DataResult.success(d)).validate(d -> {
        // Runs only after the first check passed. That check fails when spawn.downed is true and
        // either the downed section is absent or the home is nomad. For example: downed true with
        // no section fails; downed true with a section and nomad false passes; downed false always
        // passes.
        Set<String> seen = new HashSet<>();
        for (GiftRule rule : d.gifts()) {
            // HashSet.add returns false for an id already in the set. With gift ids a, b, a the
            // loop stops at the second a and reports it. An empty gift list passes at once.
            if (!seen.add(rule.id())) {
                return DataResult.error(() -> "gifts: the id \""
                        + rule.id()
                        + "\" is used twice");
            }
        }
        // The definition is returned unchanged; this check only accepts or rejects it.
        return DataResult.success(d);
    });

    /** A def without an introduction. */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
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
        // Final step of the hand-built chain, which ends with no introduction screen. Every
        // shorter constructor below adds one default and calls a longer one until it reaches the
        // canonical constructor. No path here checks the codec ranges, gift-id uniqueness or the
        // spawn.downed rule.
        this(appearance, health, regeneration, relationship, homeRadius, spawn, speech, home, downed,
                onLostBody, sleepover, trades, strollInterval, visit, title, visibility,
                relationshipBar, gifts, tradeOptions, movement, Optional.empty());
    }

    /**
     * A def without movement tuning.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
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
            TradeOptions tradeOptions
    ) {
        // Movement.DEFAULT is the same value decoding uses when the movement key is absent.
        this(
                appearance,
                health,
                regeneration,
                relationship,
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
                title,
                visibility,
                relationshipBar,
                gifts,
                tradeOptions,
                Movement.DEFAULT
        );
    }

    /**
     * A def without trade-window presentation.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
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
            List<GiftRule> gifts
    ) {
        // TradeOptions.DEFAULT has no stage discounts, no window title and open_when_idle false,
        // so discountAt always returns 0 for it.
        this(
                appearance,
                health,
                regeneration,
                relationship,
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
                title,
                visibility,
                relationshipBar,
                gifts,
                TradeOptions.DEFAULT
        );
    }

    /**
     * A def without gifts.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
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
            RelationshipBar relationshipBar
    ) {
        // An immutable empty gift list, the same as an absent gifts key.
        this(
                appearance,
                health,
                regeneration,
                relationship,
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
                title,
                visibility,
                relationshipBar,
                List.of()
        );
    }

    /**
     * A def without the relationship-bar presentation.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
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
            NpcVisibility visibility
    ) {
        // RelationshipBar.PUBLIC matches the codec default for relationship_bar.
        this(
                appearance,
                health,
                regeneration,
                relationship,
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
                title,
                visibility,
                RelationshipBar.PUBLIC
        );
    }

    /**
     * A def with the default visibility.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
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
            Optional<String> title
    ) {
        // NpcVisibility.NONE matches the codec default for visibility.
        this(
                appearance,
                health,
                regeneration,
                relationship,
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
                title,
                NpcVisibility.NONE
        );
    }

    /**
     * A def without a title.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn,
            NpcSpeech speech,
            Home home,
            Optional<Downed> downed,
            Optional<LostBodyResponse> onLostBody,
            Sleepover sleepover,
            List<TradeRule> trades,
            int strollInterval,
            Visit visit
    ) {
        // Skips the title-only constructor and goes straight to the sixteen-argument one, passing
        // an empty title and NpcVisibility.NONE together.
        this(
                appearance,
                health,
                regeneration,
                relationship,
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
                Optional.empty(),
                NpcVisibility.NONE
        );
    }

    /**
     * A def without a visit.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn,
            NpcSpeech speech,
            Home home,
            Optional<Downed> downed,
            Optional<LostBodyResponse> onLostBody,
            Sleepover sleepover,
            List<TradeRule> trades,
            int strollInterval
    ) {
        // Visit.DEFAULT has no triggers or conditions, a daily chance of 0 and a duration of
        // 24000.
        this(
                appearance,
                health,
                regeneration,
                relationship,
                homeRadius,
                spawn,
                speech,
                home,
                downed,
                onLostBody,
                sleepover,
                trades,
                strollInterval,
                Visit.DEFAULT
        );
    }

    /**
     * A def with the default stroll interval.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn,
            NpcSpeech speech,
            Home home,
            Optional<Downed> downed,
            Optional<LostBodyResponse> onLostBody,
            Sleepover sleepover,
            List<TradeRule> trades
    ) {
        // Fills DEFAULT_STROLL_INTERVAL, 60, the value decoding uses when stroll_interval is
        // absent.
        this(
                appearance,
                health,
                regeneration,
                relationship,
                homeRadius,
                spawn,
                speech,
                home,
                downed,
                onLostBody,
                sleepover,
                trades,
                DEFAULT_STROLL_INTERVAL
        );
    }

    /**
     * A def that trades nothing.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn,
            NpcSpeech speech,
            Home home,
            Optional<Downed> downed,
            Optional<LostBodyResponse> onLostBody,
            Sleepover sleepover
    ) {
        // An empty trade list, so there is no TradeRule for the table-or-offers check to judge.
        this(
                appearance,
                health,
                regeneration,
                relationship,
                homeRadius,
                spawn,
                speech,
                home,
                downed,
                onLostBody,
                sleepover,
                List.of()
        );
    }

    /**
     * A def with the default sleepover settings.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn,
            NpcSpeech speech,
            Home home,
            Optional<Downed> downed,
            Optional<LostBodyResponse> onLostBody
    ) {
        // Sleepover.DEFAULT has minimum relationship 60, penalty 5 and bonus 0.
        this(
                appearance,
                health,
                regeneration,
                relationship,
                homeRadius,
                spawn,
                speech,
                home,
                downed,
                onLostBody,
                Sleepover.DEFAULT
        );
    }

    /**
     * A def without a lost-body response.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn,
            NpcSpeech speech,
            Home home,
            Optional<Downed> downed
    ) {
        // Leaves onLostBody empty, matching an absent on_lost_body key.
        this(appearance, health, regeneration, relationship, homeRadius, spawn, speech, home,
                downed, Optional.empty());
    }

    /**
     * A def without a downed section.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn,
            NpcSpeech speech,
            Home home
    ) {
        // Leaves downed empty. The codec accepts that only with spawn.downed false, and through
        // the constructors that pairing is left to the caller.
        this(
                appearance,
                health,
                regeneration,
                relationship,
                homeRadius,
                spawn,
                speech,
                home,
                Optional.empty()
        );
    }

    /**
     * A def with the default home.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn,
            NpcSpeech speech
    ) {
        // Home.DEFAULT is a sleeping, seeking, non-nomad, movable home with break penalty -10 and
        // offer bonus 3.
        this(appearance, health, regeneration, relationship, homeRadius, spawn, speech, Home.DEFAULT);
    }

    /**
     * A def without speech.
     */
    public NpcDefinition(
            Appearance appearance,
            int health,
            Regeneration regeneration,
            RelationshipSettings relationship,
            int homeRadius,
            Spawn spawn
    ) {
        // Shortest entry point. The call below starts the chain that fills every later component,
        // ending with an empty introduction.
        this(appearance, health, regeneration, relationship, homeRadius, spawn, NpcSpeech.NONE);
    }

    /**
     * Reads the flag straight from home. The codec's first check uses it to forbid downed spawns
     * for nomads.
     */
    public boolean isNomad() {
        return home.nomad();
    }

    /**
     * Needs both flags, so a home with sleeps true and nomad true gives false here.
     */
    public boolean sleepsAtHome() {
        return home.sleeps() && !home.nomad();
    }

    /**
     * Visual data with model and texture as the only required keys; every other part is left empty
     * when absent. Instances never change, and each with-method returns a copy with one part
     * replaced.
     */
    public record Appearance(Identifier model,
                             Identifier texture,
                             Optional<Identifier> portrait,
                             Optional<Face> face,
                             Optional<Identifier> emissive,
                             Optional<Size> size,
                             Optional<Float> hover,
                             Optional<Identifier> icon) {
        /**
         * Upper bound for hover, checked only by the codec's float range of 0 to 1.5. The
         * constructors and withHover do not check it.
         */
        public static final float MAX_HOVER = 1.5F;

        /**
         * Reads the parts in component order, so the canonical constructor takes them directly.
         * The icon key is read here, while Face's own codec never reads an icon.
         */
        public static final Codec<Appearance> CODEC = RecordCodecBuilder.create(in -> in.group(
                Identifier.CODEC.fieldOf("model").forGetter(Appearance::model),
                Identifier.CODEC.fieldOf("texture").forGetter(Appearance::texture),
                Identifier.CODEC
                        .optionalFieldOf("portrait")
                        .forGetter(Appearance::portrait),
                Face.CODEC.optionalFieldOf("face").forGetter(Appearance::face),
                Identifier.CODEC
                        .optionalFieldOf("emissive")
                        .forGetter(Appearance::emissive),
                Size.CODEC.optionalFieldOf("size").forGetter(Appearance::size),
                Codec.floatRange(0, MAX_HOVER)
                     .optionalFieldOf("hover")
                     .forGetter(Appearance::hover),
                Identifier.CODEC
                        .optionalFieldOf("icon")
                        .forGetter(Appearance::icon)
        ).apply(in, Appearance::new));

        /**
         * Each shorter constructor passes one more empty Optional and reaches the canonical one;
         * this one leaves icon empty.
         */
        public Appearance(Identifier model, Identifier texture, Optional<Identifier> portrait, Optional<Face> face, Optional<Identifier> emissive, Optional<Size> size, Optional<Float> hover) {
            this(model, texture, portrait, face, emissive, size, hover, Optional.empty());
        }

        /**
         * Leaves size and hover empty.
         */
        public Appearance(Identifier model, Identifier texture, Optional<Identifier> portrait, Optional<Face> face, Optional<Identifier> emissive) {
            this(model, texture, portrait, face, emissive, Optional.empty(), Optional.empty());
        }

        /**
         * Leaves emissive empty and continues down the chain.
         */
        public Appearance(Identifier model, Identifier texture, Optional<Identifier> portrait, Optional<Face> face) {
            this(model, texture, portrait, face, Optional.empty());
        }

        /**
         * Leaves face empty, so resolvedFace falls back to Face.DEFAULT.
         */
        public Appearance(Identifier model, Identifier texture, Optional<Identifier> portrait) {
            this(model, texture, portrait, Optional.empty());
        }

        /**
         * Jumps to the four-argument constructor with empty portrait and face, so every optional
         * part ends up empty.
         */
        public Appearance(Identifier model, Identifier texture) {
            this(model, texture, Optional.empty(), Optional.empty());
        }

        /**
         * Each with-method copies every other component as it is and wraps only the named one in
         * Optional.of, which throws NullPointerException on null.
         */
        public Appearance withPortrait(Identifier portrait) {
            return new Appearance(this.model, this.texture, Optional.of(portrait), this.face, this.emissive,
                                  this.size, this.hover, this.icon);
        }

        /**
         * Replaces any face already set. An icon carried by the new face is kept unless
         * resolvedFace applies an appearance icon.
         */
        public Appearance withFace(Face face) {
            return new Appearance(this.model, this.texture, this.portrait, Optional.of(face), this.emissive,
                                  this.size, this.hover, this.icon);
        }

        public Appearance withEmissive(Identifier emissive) {
            return new Appearance(this.model, this.texture, this.portrait, this.face, Optional.of(emissive),
                                  this.size, this.hover, this.icon);
        }

        public Appearance withSize(Size size) {
            return new Appearance(this.model, this.texture, this.portrait, this.face, this.emissive,
                                  Optional.of(size), this.hover, this.icon);
        }

        /**
         * The float is boxed into Optional<Float> with no 0 to 1.5 range check.
         */
        public Appearance withHover(float hover) {
            return new Appearance(this.model, this.texture, this.portrait, this.face, this.emissive,
                                  this.size, Optional.of(hover), this.icon);
        }

        /**
         * Sets the icon that resolvedFace later copies into the face, overriding any icon the face
         * carries.
         */
        public Appearance withIcon(Identifier icon) {
            return new Appearance(this.model, this.texture, this.portrait, this.face, this.emissive,
                                  this.size, this.hover, Optional.of(icon));
        }

        /// The face to use, falling back to {@link Face#DEFAULT}, carrying the appearance's icon if one is set.
        public Face resolvedFace() {
            // With no face set, Face.DEFAULT is used: u 8, v 8, w 8, h 8, with an overlay at u 40,
            // v 8.
            Face f = face.orElse(Face.DEFAULT);
            // Only a present appearance icon replaces the face's icon. Otherwise the face is
            // returned unchanged, keeping any icon it was built with.
            return icon.isPresent() ? f.withIcon(icon.get()) : f;
        }
    }

    /**
     * Decoded values are amount 0 or more, interval 1 or more and delay 0 or more. Each missing
     * key falls back to its own DEFAULT field, so {"amount": 4} gives amount 4, interval 20 and
     * delay 60.
     */
    public record Regeneration(float amount, int interval, int delayAfterDamage) {
        /**
         * Heals one heart every second, starting three seconds after being hit.
         */
        public static final Regeneration DEFAULT = new Regeneration(2, 20, 60);
        /**
         * DEFAULT must stay declared above this field. RecordCodecBuilder.create runs the builder
         * lambda at once, and the lambda reads DEFAULT's fields, which would still be null if the
         * two were swapped.
         */
        public static final Codec<Regeneration> CODEC = RecordCodecBuilder.create(
                in -> in.group(
                        Codec
                                .floatRange(0, Float.MAX_VALUE)
                                .optionalFieldOf("amount", DEFAULT.amount)
                                .forGetter(Regeneration::amount),
                        Codec
                                .intRange(1, Integer.MAX_VALUE)
                                .optionalFieldOf("interval", DEFAULT.interval)
                                .forGetter(Regeneration::interval),
                        Codec
                                .intRange(0, Integer.MAX_VALUE)
                                .optionalFieldOf("delay_after_damage", DEFAULT.delayAfterDamage)
                                .forGetter(Regeneration::delayAfterDamage)
                ).apply(in, Regeneration::new)
        );
    }

    /**
     * What the npc starts out with — toward the player and the other npcs.
     */
    public record RelationshipSettings(
            IntProvider initialPlayer,
            /// Initial values toward other npcs given as plain numbers.
            Map<ResourceKey<NpcDefinition>, Integer> npcs,
            /// Initial values toward other npcs given as stages, rolled when needed.
            Map<ResourceKey<NpcDefinition>, RelationshipStage> npcStages,
            int hurt,
            int downed,
            Optional<RelationshipSettings.Exclusive> exclusive
    ) {
        /**
         * Default for the hurt key; decoded values must lie between -200 and 200.
         */
        public static final int DEFAULT_HURT = -2;
        /**
         * Default for the downed key, with the same -200 to 200 range.
         */
        public static final int DEFAULT_DOWNED = -15;
        /**
         * Built with the two-argument constructor: a constant initial player value of 0, no npc
         * numbers or stages, hurt -2, downed -15 and no exclusive section.
         */
        public static final RelationshipSettings DEFAULT = new RelationshipSettings(
                ConstantInt.of(0),
                Map.of()
        );
        /**
         * Private bound for hurt and downed. Home and Sleepover each keep their own RANGE with the
         * same value, 200.
         */
        private static final int RANGE = 200;
        /**
         * The npcs key holds one map of RelationshipValue. Decoding hands that map to ofValues,
         * which splits it in two, and encoding reads npcValues, which merges the two maps back. So
         * a JSON object never fills the npcs and npcStages components directly.
         */
        public static final Codec<RelationshipSettings> CODEC = RecordCodecBuilder.create(in -> in.group(
                RelationshipValue.PROVIDER_CODEC
                        .optionalFieldOf("initial_player", ConstantInt.of(0))
                        .forGetter(RelationshipSettings::initialPlayer),
                Codec.unboundedMap(NpcRegistry.KEY_CODEC, RelationshipValue.CODEC)
                     .optionalFieldOf("npcs", Map.of())
                     .forGetter(RelationshipSettings::npcValues),
                Codec.intRange(-RANGE, RANGE)
                     .optionalFieldOf("hurt", DEFAULT_HURT)
                     .forGetter(RelationshipSettings::hurt),
                Codec.intRange(-RANGE, RANGE)
                     .optionalFieldOf("downed", DEFAULT_DOWNED)
                     .forGetter(RelationshipSettings::downed),
                Exclusive.CODEC.optionalFieldOf("exclusive").forGetter(RelationshipSettings::exclusive)
        ).apply(in, RelationshipSettings::ofValues));

        /**
         * Plain numbers only, with the default hurt and downed values and no exclusive section.
         */
        public RelationshipSettings(IntProvider initialPlayer, Map<ResourceKey<NpcDefinition>, Integer> npcs) {
            this(initialPlayer, npcs, DEFAULT_HURT, DEFAULT_DOWNED, Optional.empty());
        }

        /**
         * Leaves npcStages empty, so every value toward another npc is a fixed number.
         */
        public RelationshipSettings(IntProvider initialPlayer, Map<ResourceKey<NpcDefinition>, Integer> npcs, int hurt, int downed, Optional<Exclusive> exclusive) {
            this(initialPlayer, npcs, Map.of(), hurt, downed, exclusive);
        }

        /// Splits the decoded values into plain numbers and stages.
        public static RelationshipSettings ofValues(
                IntProvider initialPlayer,
                Map<ResourceKey<NpcDefinition>, RelationshipValue> npcs,
                int hurt,
                int downed,
                Optional<Exclusive> exclusive
        ) {
            // LinkedHashMap keeps the order in which the decoded map is iterated. Both maps are
            // local and wrapped as unmodifiable views before being stored, so the stored maps
            // cannot change afterwards.
            Map<ResourceKey<NpcDefinition>, Integer> numbers = new LinkedHashMap<>();
            Map<ResourceKey<NpcDefinition>, RelationshipStage> stages = new LinkedHashMap<>();
            // Each entry lands in exactly one map. A stage value goes to stages; a number value
            // such as 10 goes to numbers as 10.
            npcs.forEach((other, value) -> {
                // A value whose isStage is true must hold a stage, and any other value must hold a
                // number. Otherwise orElseThrow or getAsInt throws NoSuchElementException instead
                // of returning a DataResult error.
                if (value.isStage()) stages.put(other, value.stage().orElseThrow());
                else numbers.put(other, value.number().getAsInt());
            });
            return new RelationshipSettings(initialPlayer, Collections.unmodifiableMap(numbers), Collections.unmodifiableMap(stages), hurt, downed, exclusive);
        }

        /**
         * Returns a new mutable LinkedHashMap on each call, with number entries first and stage
         * entries after. A key found in both maps ends up with its stage, because the stage is put
         * last.
         */
        public Map<ResourceKey<NpcDefinition>, RelationshipValue> npcValues() {
            Map<ResourceKey<NpcDefinition>, RelationshipValue> all = new LinkedHashMap<>();
            npcs.forEach((other, value) -> all.put(other, RelationshipValue.of(value)));
            npcStages.forEach((other, stage) -> all.put(other, RelationshipValue.of(stage)));
            return all;
        }

        /**
         * Starting value toward another npc. A fixed number is returned as is; a stage is rolled
         * with the given random source, so two calls can give different values. The result is
         * empty when the other npc has no entry.
         */
        public OptionalInt initialNpc(
                ResourceKey<NpcDefinition> other,
                RandomSource random
        ) {
            // Checked first, so a fixed number takes precedence over a stage stored for the same
            // key.
            Integer number = npcs.get(other);
            if (number != null) return OptionalInt.of(number);
            RelationshipStage stage = npcStages.get(other);
            // Example: with npcs {a: 10} and npcStages {b: S}, key a gives 10, key b gives
            // RelationshipValue.roll(S, random), and key c gives an empty result.
            return stage != null
                    ? OptionalInt.of(RelationshipValue.roll(stage, random))
                    : OptionalInt.empty();
        }

        /**
         * Holds only a threshold, a required int from -99 to 100. An exclusive object without a
         * threshold fails to decode.
         */
        public record Exclusive(int threshold) {
            public static final Codec<Exclusive> CODEC = RecordCodecBuilder.create(in -> in.group(
                    Codec.intRange(-99, 100).fieldOf("threshold").forGetter(Exclusive::threshold)
            ).apply(in, Exclusive::new));
        }
    }

    /**
     * Spawn rules: triggers, locations, loot conditions, an optional companion npc with its
     * distance, a downed flag and npcs to keep apart from. Every list defaults to empty.
     */
    public record Spawn(
            List<StoryTrigger> when,
            List<NpcSpawnLocation> where,
            List<LootItemCondition> condition,
            Optional<ResourceKey<NpcDefinition>> with,
            int withDistance,
            boolean downed,
            List<ResourceKey<NpcDefinition>> keepApart
    ) {
        /**
         * Default for the JSON key max_distance, which fills withDistance; the codec allows 1 to
         * 32.
         */
        public static final int DEFAULT_WITH_DISTANCE = 6;
        /**
         * Built through the three-list constructor: no companion, distance 6, not downed and
         * nothing to keep apart from.
         */
        public static final Spawn NONE = new Spawn(List.of(), List.of(), List.of());

        /**
         * Adds downed false and an empty keep-apart list.
         */
        public Spawn(List<StoryTrigger> when, List<NpcSpawnLocation> where, List<LootItemCondition> condition, Optional<ResourceKey<NpcDefinition>> with, int withDistance) {
            this(when, where, condition, with, withDistance, false, List.of());
        }

        /**
         * Adds only the empty keep-apart list.
         */
        public Spawn(List<StoryTrigger> when, List<NpcSpawnLocation> where, List<LootItemCondition> condition, Optional<ResourceKey<NpcDefinition>> with, int withDistance, boolean downed) {
            this(when, where, condition, with, withDistance, downed, List.of());
        }

        /**
         * No companion, but the distance is still set to the default 6.
         */
        public Spawn(List<StoryTrigger> when, List<NpcSpawnLocation> where, List<LootItemCondition> condition) {
            this(when, where, condition, Optional.empty(), DEFAULT_WITH_DISTANCE);
        }

        public Spawn(List<StoryTrigger> when, List<NpcSpawnLocation> where) {
            this(when, where, List.of());
        }

        /**
         * The codec keys are when, where, condition, with, max_distance, downed and
         * keep_apart_from. NONE is built from constructors and not from this codec, so the order
         * of the two fields does not matter.
         */
        public static final Codec<Spawn> CODEC = RecordCodecBuilder.create(in -> in.group(
                StoryTrigger.CODEC
                        .listOf()
                        .optionalFieldOf("when", List.of())
                        .forGetter(Spawn::when),
                NpcSpawnLocation.CODEC
                        .listOf()
                        .optionalFieldOf("where", List.of())
                        .forGetter(Spawn::where),
                LootItemCondition.DIRECT_CODEC
                        .listOf()
                        .optionalFieldOf("condition", List.of())
                        .forGetter(Spawn::condition),
                NpcRegistry.KEY_CODEC
                        .optionalFieldOf("with")
                        .forGetter(Spawn::with),
                Codec
                        .intRange(1, 32)
                        .optionalFieldOf("max_distance", DEFAULT_WITH_DISTANCE)
                        .forGetter(Spawn::withDistance),
                Codec
                        .BOOL
                        .optionalFieldOf("downed", false)
                        .forGetter(Spawn::downed),
                NpcRegistry.KEY_CODEC
                        .listOf()
                        .optionalFieldOf("keep_apart_from", List.of())
                        .forGetter(Spawn::keepApart)
        ).apply(in, Spawn::new));
    }

    /**
     * One trade source, gated by loot conditions. Once decoded it holds either a referenced table
     * or inline offers, never both and never neither.
     */
    public record TradeRule(
            List<LootItemCondition> when,
            /// A referenced trade table, or null when the offers are given inline.
            @Nullable ResourceKey<TradeTable> table,
            List<TradeTable.Offer> offers
    ) {
        /**
         * The table is read as an Optional and stored as null when absent. Encoding turns null
         * back into an empty Optional, so no table key is written for inline rules.
         */
        public static final Codec<TradeRule> CODEC = RecordCodecBuilder.<TradeRule>create(
                in -> in.group(
                        LootItemCondition.DIRECT_CODEC
                                .listOf()
                                .optionalFieldOf("when", List.of())
                                .forGetter(TradeRule::when),
                        TradeTableRegistry.KEY_CODEC
                                .optionalFieldOf("table")
                                .forGetter(r -> Optional.ofNullable(r.table())),
                        TradeTable.Offer.CODEC
                                .listOf()
                                .optionalFieldOf("offers", List.of())
                                .forGetter(TradeRule::offers)
                ).apply(in, (when, table, offers) -> new TradeRule(
                        when,
                        table.orElse(null),
                        offers
                ))
        ).validate(r -> {
            // An empty offers list counts as no inline offers, so "offers": [] behaves like a
            // missing key.
            boolean inline = !r.offers.isEmpty();
            // The equality catches both bad cases: a table with offers (true == true) and neither
            // one (false == false). Only a rule with just a table or with just offers passes.
            return (r.table != null) == inline
                    ? DataResult.error(() -> "A trade rule needs exactly one of table and (a non-empty list of) offers")
                    : DataResult.success(r);
        });

        /**
         * A rule that refers to a trade table.
         */
        public TradeRule(List<LootItemCondition> when, ResourceKey<TradeTable> table) {
            // Table-only rule with empty offers; it passes the codec check whenever table is not
            // null.
            this(when, table, List.of());
        }

        /**
         * True when there is no table. For a rule that passed the codec check, that means its
         * offers list is not empty.
         */
        public boolean inline() {
            return this.table == null;
        }

        public @Nullable ResourceKey<TradeTable> table() {
            return this.table;
        }
    }

    /**
     * How an npc trades — discounts per relationship stage, a title for the trade window and the
     * {@code open_when_idle} flag.
     */
    public record TradeOptions(
            Map<RelationshipStage, Integer> discount,
            Optional<Component> title,
            boolean openWhenIdle
    ) {
        /**
         * With no discounts, discountAt returns 0 for every relationship value.
         */
        public static final TradeOptions DEFAULT = new TradeOptions(Map.of(), Optional.empty(), false);

        /**
         * Each discount value must be an int from 1 to 99. The title here is a chat Component,
         * unlike the definition's plain-string title.
         */
        public static final Codec<TradeOptions> CODEC = RecordCodecBuilder.create(in -> in.group(
                Codec
                        .unboundedMap(
                                RelationshipStage.CODEC,
                                Codec.intRange(1, 99)
                        )
                        .optionalFieldOf("discount", Map.of())
                        .forGetter(TradeOptions::discount),
                ComponentSerialization.CODEC
                        .optionalFieldOf("title")
                        .forGetter(TradeOptions::title),
                Codec
                        .BOOL
                        .optionalFieldOf("open_when_idle", Boolean.FALSE)
                        .forGetter(TradeOptions::openWhenIdle)
        ).apply(in, TradeOptions::new));

        /**
         * The discount of the highest stage already reached, or zero when none is reached.
         */
        public int discountAt(int relationship) {
            // best holds the min of the stage chosen so far; starting at Integer.MIN_VALUE lets
            // any reached stage win the first comparison.
            int best = Integer.MIN_VALUE;
            // Stays 0 when the map is empty or no stage's min is reached.
            int off = 0;
            // Example with discounts {stage with min 20: 5, stage with min 50: 10}: relationship
            // 60 reaches both and picks min 50, giving 10; relationship 30 gives 5; relationship
            // 10 gives 0.
            for (var entry : discount.entrySet()) {
                int from = entry.getKey().min();
                // The comparison is strictly greater, so among stages with equal min the first one
                // met in the map's iteration order is kept.
                if (relationship >= from && from > best) {
                    best = from;
                    off = entry.getValue();
                }
            }
            return off;
        }
    }

    /**
     * How an npc gets around.
     *
     * @param teleportWhenStuck whether the npc may be teleported when it is stuck.
     * @param unseenWait        wait time in ticks.
     * @param minDistance       minimum distance.
     */
    public record Movement(
            boolean teleportWhenStuck,
            int unseenWait,
            int minDistance
    ) {
        /**
         * Default for unseen_wait when the key is absent.
         */
        public static final int DEFAULT_UNSEEN_WAIT = 600;
        /**
         * Default for min_distance; the codec requires at least 1.
         */
        public static final int DEFAULT_MIN_DISTANCE = 128;
        /**
         * teleport_when_stuck true, matching the codec default.
         */
        public static final Movement DEFAULT = new Movement(true, DEFAULT_UNSEEN_WAIT, DEFAULT_MIN_DISTANCE);

        /**
         * unseen_wait is decoded as a long by StoryDuration.CODEC and narrowed by Long.intValue,
         * which keeps only the low 32 bits of a value outside the int range. Encoding widens the
         * int back with Integer.longValue.
         */
        public static final Codec<Movement> CODEC = RecordCodecBuilder.create(
                in -> in.group(
                        Codec
                                .BOOL
                                .optionalFieldOf("teleport_when_stuck", true)
                                .forGetter(Movement::teleportWhenStuck),
                        StoryDuration.CODEC
                                .xmap(Long::intValue, Integer::longValue)
                                .optionalFieldOf("unseen_wait", DEFAULT_UNSEEN_WAIT)
                                .forGetter(Movement::unseenWait),
                        Codec
                                .intRange(1, Integer.MAX_VALUE)
                                .optionalFieldOf("min_distance", DEFAULT_MIN_DISTANCE)
                                .forGetter(Movement::minDistance)
                ).apply(in, Movement::new)
        );
    }

    /**
     * Home rules. The constructor chain and the codec use the same defaults, so a home object with
     * no keys decodes to a value equal to DEFAULT.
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
            Optional<HomeBed> bed,
            List<SignTextProcessor.Entry> signs,
            boolean movable
    ) {
        /**
         * Default for break_penalty, which the codec limits to -200 to 200.
         */
        public static final int DEFAULT_BREAK_PENALTY = -10;
        /**
         * Default for offer_bonus, also limited to -200 to 200.
         */
        public static final int DEFAULT_OFFER_BONUS = 3;
        /**
         * Default for seek_radius; the codec allows 1 to 512.
         */
        public static final int DEFAULT_SEEK_RADIUS = 48;
        /**
         * Marks an unset cooldown; bedLossWindow replaces exactly this value with BED_LOSS_WINDOW.
         */
        public static final long DEFAULT_OFFER_BONUS_COOLDOWN = -1;

        /**
         * Seven in-game days, in ticks.
         */
        public static final long BED_LOSS_WINDOW = 168000L;
        /**
         * Built through the three-argument constructor, which fills seek true, seek radius 48,
         * nomad false, no structure, cooldown -1, no bed, no signs and movable true.
         */
        public static final Home DEFAULT = new Home(
                DEFAULT_BREAK_PENALTY,
                DEFAULT_OFFER_BONUS,
                true
        );

        /**
         * Private bound for break_penalty and offer_bonus.
         */
        private static final int RANGE = 200;

        /**
         * Each shorter constructor adds the next default and delegates to a longer one; this one
         * adds seek true, radius 48 and nomad false.
         */
        public Home(int breakPenalty, int offerBonus, boolean sleeps) {
            this(breakPenalty, offerBonus, sleeps, true, DEFAULT_SEEK_RADIUS, false);
        }

        /**
         * Adds no structure.
         */
        public Home(int breakPenalty, int offerBonus, boolean sleeps, boolean seek, int seekRadius, boolean nomad) {
            this(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, Optional.empty());
        }

        /**
         * Adds cooldown -1, which bedLossWindow treats as unset.
         */
        public Home(int breakPenalty, int offerBonus, boolean sleeps, boolean seek, int seekRadius, boolean nomad, Optional<ContentRef<Structure>> structure) {
            this(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, structure, DEFAULT_OFFER_BONUS_COOLDOWN);
        }

        /**
         * Adds no bed.
         */
        public Home(int breakPenalty, int offerBonus, boolean sleeps, boolean seek, int seekRadius, boolean nomad, Optional<ContentRef<Structure>> structure, long offerBonusCooldown) {
            this(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, structure, offerBonusCooldown, Optional.empty());
        }

        /**
         * Adds no signs.
         */
        public Home(int breakPenalty, int offerBonus, boolean sleeps, boolean seek, int seekRadius, boolean nomad, Optional<ContentRef<Structure>> structure, long offerBonusCooldown, Optional<HomeBed> bed) {
            this(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, structure, offerBonusCooldown, bed, List.of());
        }

        /**
         * Adds movable true, the codec default.
         */
        public Home(int breakPenalty, int offerBonus, boolean sleeps, boolean seek, int seekRadius, boolean nomad, Optional<ContentRef<Structure>> structure, long offerBonusCooldown, Optional<HomeBed> bed, List<SignTextProcessor.Entry> signs) {
            this(breakPenalty, offerBonus, sleeps, seek, seekRadius, nomad, structure, offerBonusCooldown, bed, signs, true);
        }

        /**
         * offer_bonus_cooldown goes through StoryDuration.CODEC_OR_ONCE with default -1, so an
         * absent key ends as -1 and bedLossWindow then returns BED_LOSS_WINDOW.
         */
        public static final Codec<Home> CODEC = RecordCodecBuilder.create(
                in -> in.group(
                        Codec
                                .intRange(-RANGE, RANGE)
                                .optionalFieldOf("break_penalty", DEFAULT_BREAK_PENALTY)
                                .forGetter(Home::breakPenalty),
                        Codec
                                .intRange(-RANGE, RANGE)
                                .optionalFieldOf("offer_bonus", DEFAULT_OFFER_BONUS)
                                .forGetter(Home::offerBonus),
                        Codec
                                .BOOL
                                .optionalFieldOf("sleeps", true)
                                .forGetter(Home::sleeps),
                        Codec
                                .BOOL
                                .optionalFieldOf("seek", true)
                                .forGetter(Home::seek),
                        Codec
                                .intRange(1, 512)
                                .optionalFieldOf("seek_radius", DEFAULT_SEEK_RADIUS)
                                .forGetter(Home::seekRadius),
                        Codec
                                .BOOL
                                .optionalFieldOf("nomad", false)
                                .forGetter(Home::nomad),
                        ContentRef.codec(Registries.STRUCTURE)
                                .optionalFieldOf("structure")
                                .forGetter(Home::structure),
                        StoryDuration.CODEC_OR_ONCE
                                .optionalFieldOf("offer_bonus_cooldown", DEFAULT_OFFER_BONUS_COOLDOWN)
                                .forGetter(Home::offerBonusCooldown),
                        HomeBed.CODEC
                                .optionalFieldOf("bed")
                                .forGetter(Home::bed),
                        SignTextProcessor.Entry.CODEC
                                .listOf()
                                .optionalFieldOf("signs", List.of())
                                .forGetter(Home::signs),
                        Codec.BOOL.optionalFieldOf("movable", true).forGetter(Home::movable)
                ).apply(in, Home::new)
        );

        /**
         * The offer bonus cooldown, or {@link #BED_LOSS_WINDOW} when it is unset ({@code -1}).
         */
        public long bedLossWindow() {
            // Only -1 is replaced. A cooldown of 24000 returns 24000, -1 returns 168000, and any
            // other value, including other negatives, is returned as is.
            return this.offerBonusCooldown == -1L ? Home.BED_LOSS_WINDOW : this.offerBonusCooldown;
        }
    }

    /**
     * Downed rules: a form, altar blocks, a shrine structure, an optional cost and comeback
     * screen, a teleport-home flag and a boon cooldown. form, altar and shrine are required keys.
     */
    public record Downed(
            DownedForm form,
            List<ContentRef<Block>> altars,
            ContentRef<Structure> shrine,
            Optional<DownedCost> cost,
            Optional<ResourceKey<ScreenDefinition>> comebackScreen,
            boolean teleportHome,
            long boonCooldown
    ) {
        /**
         * Default boon_cooldown when the key is absent, the same -1 as Home's offer bonus cooldown
         * default.
         */
        public static final long DEFAULT_BOON_COOLDOWN = -1L;

        /**
         * Fills the default boon cooldown of -1.
         */
        public Downed(DownedForm form, List<ContentRef<Block>> altars, ContentRef<Structure> shrine, Optional<DownedCost> cost, Optional<ResourceKey<ScreenDefinition>> comebackScreen, boolean teleportHome) {
            this(form, altars, shrine, cost, comebackScreen, teleportHome, DEFAULT_BOON_COOLDOWN);
        }

        /**
         * The JSON key is altar, singular, but it decodes a list of block references. The
         * validation rejects an empty list, so a decoded section always has at least one altar.
         */
        public static final Codec<Downed> CODEC = RecordCodecBuilder.<Downed>create(
                in -> in
                        .group(
                                DownedForm.CODEC.fieldOf("form").forGetter(Downed::form),
                                ContentRef.listCodec(Registries.BLOCK)
                                        .fieldOf("altar")
                                        .forGetter(Downed::altars),
                                ContentRef.codec(Registries.STRUCTURE)
                                        .fieldOf("shrine")
                                        .forGetter(Downed::shrine),
                                DownedCost.CODEC.optionalFieldOf("cost").forGetter(Downed::cost),
                                ScreenRegistry.KEY_CODEC
                                        .optionalFieldOf("comeback_screen")
                                        .forGetter(Downed::comebackScreen),
                                Codec
                                        .BOOL
                                        .optionalFieldOf("teleport_home", true)
                                        .forGetter(Downed::teleportHome),
                                StoryDuration.CODEC_OR_ONCE
                                        .optionalFieldOf("boon_cooldown", DEFAULT_BOON_COOLDOWN)
                                        .forGetter(Downed::boonCooldown)
                        )
                        .apply(in, Downed::new)
        ).validate(
                d -> d.altars.isEmpty()
                        ? DataResult.error(() -> "downed.altar needs at least one block or block tag")
                        : DataResult.success(d)
        );

        /**
         * Walks the references in order and returns true at the first one whose matches accepts
         * the state's block holder. It returns false when none does.
         */
        public boolean isAltar(BlockState state) {
            for (ContentRef<Block> altar : altars) {
                if (altar.matches(state.typeHolder())) return true;
            }
            return false;
        }

        /**
         * Delegates to the single shrine reference.
         */
        public boolean isShrine(Holder<Structure> structure) {
            return shrine.matches(structure);
        }
    }

    /**
     * Width and height are required, each from 0.1 to 8. Eye height is optional, from 0 to 8, and
     * stays empty when absent.
     */
    public record Size(float width, float height, Optional<Float> eyeHeight) {
        public static final Codec<Size> CODEC = RecordCodecBuilder.create(
                in -> in.group(
                        Codec
                                .floatRange(0.1f, 8)
                                .fieldOf("width")
                                .forGetter(Size::width),
                        Codec
                                .floatRange(0.1f, 8)
                                .fieldOf("height")
                                .forGetter(Size::height),
                        Codec
                                .floatRange(0, 8)
                                .optionalFieldOf("eye_height")
                                .forGetter(Size::eyeHeight)
                ).apply(in, Size::new)
        );

        /**
         * Leaves eye height empty.
         */
        public Size(float width, float height) {
            this(width, height, Optional.empty());
        }
    }

    /**
     * A u, v, w, h rectangle with an optional overlay position and icon. Missing u, v, w and h
     * come from DEFAULT, but the codec gives no default overlay and never reads an icon. So {"u":
     * 0} decodes to u 0, v 8, w 8, h 8, with no overlay and no icon.
     */
    public record Face(int u, int v, int w, int h, Optional<Face.Overlay> overlay, Optional<Identifier> icon) {
        /**
         * Must stay above CODEC: create runs the builder lambda at once and reads DEFAULT.u, v, w
         * and h, which would fail while DEFAULT is still null.
         */
        public static final Face DEFAULT = new Face(8, 8, 8, 8, Optional.of(new Overlay(40, 8)));

        /**
         * Leaves icon empty; faces read by the codec get no icon either.
         */
        public Face(int u, int v, int w, int h, Optional<Overlay> overlay) {
            this(u, v, w, h, overlay, Optional.empty());
        }

        /**
         * Copy with the icon set; Appearance.resolvedFace uses it to carry the appearance icon.
         */
        public Face withIcon(Identifier icon) {
            return new Face(this.u, this.v, this.w, this.h, this.overlay, Optional.of(icon));
        }

        /**
         * Overlay position; both coordinates are required, each from 0 to 8192.
         */
        public record Overlay(int u, int v) {
            public static final Codec<Face.Overlay> CODEC = RecordCodecBuilder.create(
                    in -> in
                            .group(Codec.intRange(0, 8192).fieldOf("u").forGetter(Overlay::u),
                                   Codec.intRange(0, 8192).fieldOf("v").forGetter(Overlay::v)
                            )
                            .apply(in,
                                   (BiFunction<Integer, Integer, Face.Overlay>) Overlay::new
                            )
            );
        }

        /**
         * Encoding writes only u, v, w, h and overlay, so an icon is dropped when a face is
         * encoded. w and h must be at least 1, while u and v may be 0.
         */
        public static final Codec<Face> CODEC = RecordCodecBuilder.create(
                in -> in.group(
                        Codec
                                .intRange(0, 8192)
                                .optionalFieldOf("u", DEFAULT.u)
                                .forGetter(Face::u),
                        Codec
                                .intRange(0, 8192)
                                .optionalFieldOf("v", DEFAULT.v)
                                .forGetter(Face::v),
                        Codec
                                .intRange(1, 8192)
                                .optionalFieldOf("w", DEFAULT.w)
                                .forGetter(Face::w),
                        Codec
                                .intRange(1, 8192)
                                .optionalFieldOf("h", DEFAULT.h)
                                .forGetter(Face::h),
                        Overlay.CODEC
                                .optionalFieldOf("overlay")
                                .forGetter(Face::overlay)
                ).apply(in, Face::new)
        );
    }

    /**
     * Visit rules: triggers, loot conditions, a daily chance from 0 to 1 and a duration of at
     * least 1.
     */
    public record Visit(
            List<StoryTrigger> when,
            List<LootItemCondition> condition,
            float chancePerDay,
            int duration
    ) {
        /**
         * 24000 ticks, one in-game day, in the same unit as Home.BED_LOSS_WINDOW.
         */
        public static final int DEFAULT_DURATION = 24_000;
        /**
         * Chance 0, with no triggers or conditions.
         */
        public static final Visit DEFAULT = new Visit(List.of(), List.of(), 0, DEFAULT_DURATION);

        /**
         * chance_per_day defaults to 0 here, the same as in DEFAULT, and the other defaults also
         * match DEFAULT.
         */
        public static final Codec<Visit> CODEC = RecordCodecBuilder.create(
                in -> in.group(
                        StoryTrigger.CODEC
                                .listOf()
                                .optionalFieldOf("when", List.of())
                                .forGetter(Visit::when),
                        LootItemCondition.DIRECT_CODEC
                                .listOf()
                                .optionalFieldOf("condition", List.of())
                                .forGetter(Visit::condition),
                        Codec.floatRange(0, 1).optionalFieldOf("chance_per_day", 0f).forGetter(Visit::chancePerDay),
                        Codec
                                .intRange(1, Integer.MAX_VALUE)
                                .optionalFieldOf("duration", DEFAULT_DURATION)
                                .forGetter(Visit::duration)
                ).apply(in, Visit::new)
        );
    }

    /**
     * Sleepover rules: a minimum relationship, a penalty and a bonus, each with its own default.
     */
    public record Sleepover(
            int minRelationship,
            int penalty,
            int bonus
    ) {
        /**
         * Default min_relationship. It is read through Relationship.CODEC, not through an int
         * range written here.
         */
        public static final int DEFAULT_MIN = 60;
        /**
         * Default penalty; the codec allows 0 to 200, so a decoded penalty is never negative.
         */
        public static final int DEFAULT_PENALTY = 5;
        /**
         * Default bonus; the codec allows -200 to 200.
         */
        public static final int DEFAULT_BONUS = 0;
        public static final Sleepover DEFAULT = new Sleepover(DEFAULT_MIN, DEFAULT_PENALTY, DEFAULT_BONUS);
        /**
         * Private bound for penalty and bonus, with the same value 200 as the other RANGE
         * constants.
         */
        private static final int RANGE = 200;
        public static final Codec<Sleepover> CODEC = RecordCodecBuilder.create(
                in -> in.group(
                        Relationship.CODEC
                                .optionalFieldOf("min_relationship", DEFAULT_MIN)
                                .forGetter(Sleepover::minRelationship),
                        Codec
                                .intRange(0, RANGE)
                                .optionalFieldOf("penalty", DEFAULT_PENALTY)
                                .forGetter(Sleepover::penalty),
                        Codec
                                .intRange(-RANGE, RANGE)
                                .optionalFieldOf("bonus", DEFAULT_BONUS)
                                .forGetter(Sleepover::bonus)
                ).apply(in, Sleepover::new)
        );
    }

    /// The presentation fields of a definition, decoded as one map codec.
    private record Presentation(
            Optional<String> title,
            NpcVisibility visibility,
            RelationshipBar relationshipBar,
            List<GiftRule> gifts,
            TradeOptions tradeOptions,
            Movement movement,
            Optional<ResourceKey<ScreenDefinition>> introduction
    ) {
        /**
         * Built with mapCodec instead of create, so NpcDefinition.CODEC merges these keys into the
         * same object. Each default here equals the value the constructor chain fills for that
         * component.
         */
        static final MapCodec<Presentation> CODEC = RecordCodecBuilder.mapCodec(
                in -> in.group(
                        Codec.STRING
                                .optionalFieldOf("title")
                                .forGetter(Presentation::title),
                        NpcVisibility.CODEC
                                .optionalFieldOf("visibility", NpcVisibility.NONE)
                                .forGetter(Presentation::visibility),
                        RelationshipBar.CODEC
                                .optionalFieldOf("relationship_bar", RelationshipBar.PUBLIC)
                                .forGetter(Presentation::relationshipBar),
                        GiftRule.CODEC
                                .listOf()
                                .optionalFieldOf("gifts", List.of())
                                .forGetter(Presentation::gifts),
                        TradeOptions.CODEC
                                .optionalFieldOf("trade_options", TradeOptions.DEFAULT)
                                .forGetter(Presentation::tradeOptions),
                        Movement.CODEC
                                .optionalFieldOf("movement", Movement.DEFAULT)
                                .forGetter(Presentation::movement),
                        ScreenRegistry.KEY_CODEC
                                .optionalFieldOf("introduction")
                                .forGetter(Presentation::introduction)
                ).apply(in, Presentation::new)
        );
    }
}
