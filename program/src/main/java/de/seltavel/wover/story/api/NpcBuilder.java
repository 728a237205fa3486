/*
 * Collects every setting of one NPC through chained setters, each of which returns the builder,
 * and turns them into an immutable NpcDefinition in build(). The appearance has to come first:
 * emissive, portrait, face, icon, size and hover all throw IllegalStateException until an
 * appearance overload has run, and build() throws without one. build() copies each list and map,
 * so calls made on the builder afterwards do not reach a definition already built. It delegates
 * the speech block to speech() and the downed block to downed(), which also checks that the downed
 * settings are complete. register() builds and hands the result to the bootstrap context under
 * this builder's key.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.DownedChecks;
import de.seltavel.wover.story.impl.NpcKeyImpl;
import de.seltavel.wover.structure.api.StructureKey;
import de.seltavel.wover.structure.api.processors.SignTextProcessor;
import de.seltavel.wover.block.api.classify.BlockKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Authors one NPC.
 */
public final class NpcBuilder {
    /**
     * The bootstrap context; it is used only by register().
     */
    private final BootstrapContext<NpcDefinition> ctx;
    /**
     * The caller's key is rewrapped from its resource key. Its key() serves as the registration
     * key and as the identifier in every error message.
     */
    private final NpcKeyImpl key;

    /**
     * Stays null until an appearance overload runs; the refining setters and build() test for
     * that.
     */
    private NpcDefinition.Appearance appearance;
    private int health = 200;
    private NpcDefinition.Regeneration regeneration = NpcDefinition.Regeneration.DEFAULT;

    /**
     * Every player starts at 0 unless initialPlayerRelationship is called.
     */
    private IntProvider initialPlayer = ConstantInt.of(0);
    /**
     * Kept disjoint from npcStages per character: each initialRelationship overload removes the
     * other map's entry before it puts. Insertion order carries into the built definition.
     */
    private final Map<ResourceKey<NpcDefinition>, Integer> npcRelationships = new LinkedHashMap<>();
    private final Map<ResourceKey<NpcDefinition>, RelationshipStage> npcStages = new LinkedHashMap<>();
    private int homeRadius = 16;
    private int strollInterval = 60;
    private NpcDefinition.Movement movement = NpcDefinition.Movement.DEFAULT;

    /**
     * Filled by both spawn() and when(), so it holds the triggers from either in call order.
     */
    private final List<StoryTrigger> when = new ArrayList<>();
    private final List<NpcSpawnLocation> where = new ArrayList<>();
    private final List<LootItemCondition> spawnCondition = new ArrayList<>();
    private IntProvider speechCooldown = NpcSpeech.DEFAULT_COOLDOWN;
    private final List<SpeechLine> idle = new ArrayList<>();
    private final List<SpeechLine> nothingToSay = new ArrayList<>();
    /**
     * Maps an event name to its lines. The LinkedHashMap keeps the order in which events were
     * first named.
     */
    private final Map<String, List<SpeechLine>> onEvent = new LinkedHashMap<>();
    private float speechScale = 1f;
    private NpcDefinition.Home home = NpcDefinition.Home.DEFAULT;
    private boolean homeSeek = true;
    private boolean homeMovable = true;
    /**
     * -1 stands for "only once". The setters fold every negative input into -1, so no other
     * negative value is ever stored here.
     */
    private long offerBonusCooldown = -1L;
    private long boonCooldown = -1L;
    private int homeSeekRadius = 48;
    /**
     * Null means no home structure; build() turns that into an empty Optional.
     */
    private ContentRef<Structure> homeStructure;
    /**
     * In build(), both null and a value equal to HomeBed.DEFAULT become an empty Optional.
     */
    private HomeBed homeBed;
    private final List<SignTextProcessor.Entry> homeSigns = new ArrayList<>();
    /**
     * Null until spawnWith is called; the default distance of 6 matches the one-argument
     * spawnWith.
     */
    private ResourceKey<NpcDefinition> spawnWith;
    private int spawnWithDistance = 6;
    private boolean spawnDowned;
    private final List<ResourceKey<NpcDefinition>> spawnKeepApart = new ArrayList<>();
    private boolean nomad;
    private final List<StoryTrigger> visitWhen = new ArrayList<>();
    private final List<LootItemCondition> visitCondition = new ArrayList<>();
    private float visitChancePerDay;
    /**
     * 24000 ticks is one in-game day.
     */
    private int visitDuration = 24000;
    /**
     * A null form means the character has no downed block. downed() then requires altars, shrine,
     * cost and comebackScreen to be unset as well.
     */
    private DownedForm form;
    private final List<ContentRef<Block>> altars = new ArrayList<>();
    private ContentRef<Structure> shrine;
    private Optional<DownedCost> cost = Optional.empty();
    private Optional<LostBodyResponse> onLostBody = Optional.empty();
    private Optional<ResourceKey<ScreenDefinition>> comebackScreen = Optional.empty();
    private Optional<ResourceKey<ScreenDefinition>> introduction = Optional.empty();
    private boolean teleportHome = true;
    private int hurtPenalty = -2;
    private int downedPenalty = -15;
    private Optional<NpcDefinition.RelationshipSettings.Exclusive> exclusive = Optional.empty();
    private NpcDefinition.Sleepover sleepover = NpcDefinition.Sleepover.DEFAULT;
    private final List<NpcDefinition.TradeRule> trades = new ArrayList<>();
    private Optional<String> title = Optional.empty();
    private NpcVisibility visibility = NpcVisibility.NONE;
    private RelationshipBar relationshipBar = RelationshipBar.PUBLIC;
    private final List<GiftRule> gifts = new ArrayList<>();

    /**
     * Keyed by stage. The EnumMap copy made in build() orders entries by the enum's declaration
     * order, not by call order.
     */
    private final Map<RelationshipStage, Integer> tradeDiscount =
            new EnumMap<>(RelationshipStage.class);
    private Component tradeTitle;
    private boolean tradesOpenWhenIdle;

    /**
     * Only the resource key of the given NpcKey is kept.
     */
    public NpcBuilder(final BootstrapContext<NpcDefinition> ctx, final NpcKey key) {
        this.ctx = ctx;
        this.key = new NpcKeyImpl(key.key());
    }

    /**
     * Replaces the whole appearance, which discards any emissive, portrait, face, icon, size or
     * hover set before. Call it before the refining setters.
     */
    public NpcBuilder appearance(final Identifier model, final Identifier texture) {
        this.appearance = new NpcDefinition.Appearance(model, texture);
        return this;
    }

    /** With an emissive (glowing features) texture. */
    public NpcBuilder appearance(
            final Identifier model,
            final Identifier texture,
            final Identifier emissive
    ) {
        // Like the two-argument form, this replaces any earlier appearance. The emissive texture
        // goes into the last slot and the two slots before it are left empty.
        this.appearance = new NpcDefinition.Appearance(
                model,
                texture,
                Optional.empty(),
                Optional.empty(),
                Optional.of(emissive)
        );
        return this;
    }

    /** Sets the emissive (glowing features) texture; needs the appearance first. */
    public NpcBuilder emissive(final Identifier emissive) {
        // Each refining setter stores the appearance that the with-method returns, so refinements
        // accumulate on the current appearance.
        if (appearance == null) throw new IllegalStateException(
                "Set the appearance before the emissive texture");
        this.appearance = appearance.withEmissive(emissive);
        return this;
    }

    /** Overrides the portrait. */
    public NpcBuilder portrait(final Identifier portrait) {
        if (appearance == null) throw new IllegalStateException(
                "Set the appearance before the portrait");
        this.appearance = appearance.withPortrait(portrait);
        return this;
    }

    public NpcBuilder face(final NpcDefinition.Face face) {
        if (appearance == null) throw new IllegalStateException(
                "Set the appearance before the face");
        this.appearance = appearance.withFace(face);
        return this;
    }

    public NpcBuilder icon(final Identifier icon) {
        if (appearance == null) throw new IllegalStateException(
                "Set the appearance before the icon");
        this.appearance = appearance.withIcon(icon);
        return this;
    }

    public NpcBuilder size(final float width, final float height) {
        // Leaves the eye height unset.
        return size(new NpcDefinition.Size(width, height));
    }

    public NpcBuilder size(final float width, final float height, final float eyeHeight) {
        // The eye height is wrapped in an Optional, which the two-float size leaves out.
        return size(new NpcDefinition.Size(width, height, Optional.of(eyeHeight)));
    }

    /**
     * Shared by both public size overloads, so the appearance guard lives in one place.
     */
    private NpcBuilder size(final NpcDefinition.Size size) {
        if (appearance == null) throw new IllegalStateException(
                "Set the appearance before the size");
        this.appearance = appearance.withSize(size);
        return this;
    }

    public NpcBuilder hover(final float height) {
        if (appearance == null) throw new IllegalStateException(
                "Set the appearance before the hover height");
        this.appearance = appearance.withHover(height);
        return this;
    }

    public NpcBuilder health(final int health) {
        this.health = health;
        return this;
    }

    public NpcBuilder regeneration(
            final float amount,
            final int interval,
            final int delayAfterDamage
    ) {
        this.regeneration = new NpcDefinition.Regeneration(amount, interval, delayAfterDamage);
        return this;
    }

    public NpcBuilder initialPlayerRelationship(final IntProvider initial) {
        this.initialPlayer = initial;
        return this;
    }

    /** Replaces any stage set for the other character. */
    public NpcBuilder initialRelationship(final NpcKey other, final int value) {
        // Removing the stage first keeps the character in just one map. For example, a stage for b
        // followed by initialRelationship(b, 30) leaves only the value 30 for b.
        npcStages.remove(other.key());
        npcRelationships.put(other.key(), value);
        return this;
    }

    /** A value inside the stage's band. */
    public NpcBuilder initialPlayerRelationship(final RelationshipStage stage) {
        // This shares the initialPlayer field with the IntProvider overload; whichever runs last
        // wins.
        this.initialPlayer = RelationshipValue.provider(stage);
        return this;
    }

    /** Replaces any value set for the other character. */
    public NpcBuilder initialRelationship(final NpcKey other, final RelationshipStage stage) {
        // The mirror of the value overload: it drops any earlier value, so the stage alone remains
        // for that character.
        npcRelationships.remove(other.key());
        npcStages.put(other.key(), stage);
        return this;
    }

    public NpcBuilder offencePenalties(final int hurt, final int downed) {
        this.hurtPenalty = hurt;
        this.downedPenalty = downed;
        return this;
    }

    public NpcBuilder exclusive(final int threshold) {
        // A later call replaces the threshold. Without any call the definition carries an empty
        // Optional.
        this.exclusive = Optional.of(new NpcDefinition.RelationshipSettings.Exclusive(threshold));
        return this;
    }

    public NpcBuilder sleepover(final int minRelationship, final int penalty, final int bonus) {
        this.sleepover = new NpcDefinition.Sleepover(minRelationship, penalty, bonus);
        return this;
    }

    /** A trade table gated on those conditions. */
    public NpcBuilder trades(final TradeTableKey table, final LootItemCondition... conditions) {
        // Each call appends one rule, and rules keep call order. List.of throws on a null
        // condition.
        trades.add(new NpcDefinition.TradeRule(List.of(conditions), table.key()));
        return this;
    }

    /** How far the character wanders from its home. */
    public NpcBuilder homeRadius(final int radius) {
        this.homeRadius = radius;
        return this;
    }

    /** Ticks between walks. */
    public NpcBuilder strollInterval(final int ticks) {
        this.strollInterval = ticks;
        return this;
    }

    public NpcBuilder home(
            final int breakPenalty,
            final int offerBonus,
            final boolean sleeps
    ) {
        // build() reads only breakPenalty, offerBonus and sleeps from this record. The other home
        // fields come from the separate setters.
        this.home = new NpcDefinition.Home(breakPenalty, offerBonus, sleeps);
        return this;
    }

    /** Ticks between repeating the home offer bonus; a negative value means once. */
    public NpcBuilder offerBonusCooldown(final long ticks) {
        // For example, -5 is stored as -1 (once), while 0 and positive tick counts are kept as
        // given.
        this.offerBonusCooldown = ticks < 0 ? -1L : ticks;
        return this;
    }

    /** The home offer bonus only once; the default. */
    public NpcBuilder offerBonusOnce() {
        this.offerBonusCooldown = -1L;
        return this;
    }

    /** Ticks between a character's gift boons; a negative value means once. */
    public NpcBuilder boonCooldown(final long ticks) {
        // Normalized just like offerBonusCooldown. It only reaches the definition through
        // downed(), so it has no effect without a downedForm.
        this.boonCooldown = ticks < 0 ? -1L : ticks;
        return this;
    }

    /** The gift boons only once; the default. */
    public NpcBuilder boonOnce() {
        this.boonCooldown = -1L;
        return this;
    }

    /** Whether the character seeks a home, on by default. */
    public NpcBuilder seekHome(final boolean seek) {
        this.homeSeek = seek;
        return this;
    }

    /** Whether the home can be moved, on by default. */
    public NpcBuilder homeMovable(final boolean movable) {
        this.homeMovable = movable;
        return this;
    }

    /** How far the character reaches for its home. */
    public NpcBuilder seekRadius(final int radius) {
        this.homeSeekRadius = radius;
        return this;
    }

    public NpcBuilder homeStructure(final StructureKey<?, ?, ?> structure) {
        // All three homeStructure overloads write the same field, so the last call wins.
        this.homeStructure = ContentRef.of(structure.key());
        return this;
    }

    public NpcBuilder homeStructure(final ResourceKey<Structure> structure) {
        this.homeStructure = ContentRef.of(structure);
        return this;
    }

    /** Any of the structures in a `#namespace:tag` tag. */
    public NpcBuilder homeStructure(final TagKey<Structure> structures) {
        this.homeStructure = ContentRef.of(structures);
        return this;
    }

    public NpcBuilder homeBed(final HomeBed bed) {
        this.homeBed = bed;
        return this;
    }

    /** Text for a placed home's signs. */
    public NpcBuilder homeSigns(final SignTextProcessor.Entry... signs) {
        // Appends, so repeated calls accumulate signs.
        this.homeSigns.addAll(List.of(signs));
        return this;
    }

    /** Spawn beside that leader character, up to six blocks out. */
    public NpcBuilder spawnWith(final NpcKey leader) {
        // The 6 here and the field's default of 6 are the same distance.
        return spawnWith(leader, 6);
    }

    public NpcBuilder spawnWith(final NpcKey leader, final int maxDistance) {
        this.spawnWith = leader.key();
        this.spawnWithDistance = maxDistance;
        return this;
    }

    public NpcBuilder spawnDowned() {
        this.spawnDowned = true;
        return this;
    }

    /** Keep this character's spawn apart from those characters. */
    public NpcBuilder spawnKeepApartFrom(final NpcKey... others) {
        // Appends each key without de-duplicating.
        for (NpcKey other : others) spawnKeepApart.add(other.key());
        return this;
    }

    public NpcBuilder nomad() {
        this.nomad = true;
        return this;
    }

    /** The triggers a visit waits on. */
    public NpcBuilder visitWhen(final StoryTrigger... triggers) {
        visitWhen.addAll(List.of(triggers));
        return this;
    }

    /** Gates the visit roll. */
    public NpcBuilder visitCondition(final LootItemCondition.Builder... conditions) {
        // Each condition builder is built at call time, so later changes to a builder are not
        // seen.
        for (LootItemCondition.Builder c : conditions) visitCondition.add(c.build());
        return this;
    }

    /** The roll's odds per day. */
    public NpcBuilder visitChancePerDay(final float chance) {
        this.visitChancePerDay = chance;
        return this;
    }

    /** How long a visit stands; a day by default. */
    public NpcBuilder visitDuration(final int ticks) {
        this.visitDuration = ticks;
        return this;
    }

    /** Makes the character a downed-state follower. */
    public NpcBuilder downedForm(final DownedForm form) {
        this.form = form;
        return this;
    }

    public NpcBuilder altar(final BlockKey<?>... altars) {
        // Each block key's id is turned into a block ResourceKey before being stored as a single
        // reference.
        for (BlockKey<?> altar : altars)
            this.altars.add(ContentRef.of(ResourceKey.create(Registries.BLOCK, altar.id)));
        return this;
    }

    /** A whole tag of altars. */
    public NpcBuilder altar(final TagKey<Block> altars) {
        // A tag is stored as one entry alongside any single altars already added.
        this.altars.add(ContentRef.of(altars));
        return this;
    }

    public NpcBuilder onLostBody(final LostBodyResponse response) {
        this.onLostBody = Optional.of(response);
        return this;
    }

    /** The shrine structure; use together with a downedForm */
    public NpcBuilder shrine(final StructureKey<?, ?, ?> shrine) {
        // All three shrine overloads write the same field; the last call wins.
        this.shrine = ContentRef.of(shrine.key());
        return this;
    }

    public NpcBuilder shrine(final ResourceKey<Structure> shrine) {
        this.shrine = ContentRef.of(shrine);
        return this;
    }

    /** Any of the structures in a `#namespace:tag` tag. */
    public NpcBuilder shrine(final TagKey<Structure> shrine) {
        this.shrine = ContentRef.of(shrine);
        return this;
    }

    public NpcBuilder downedCost(final DownedCost cost) {
        this.cost = Optional.of(cost);
        return this;
    }

    public NpcBuilder comebackScreen(final ScreenKey screen) {
        this.comebackScreen = Optional.of(screen.key());
        return this;
    }

    /** Ports a revived character home; on by default. */
    public NpcBuilder teleportHome(final boolean teleportHome) {
        this.teleportHome = teleportHome;
        return this;
    }

    /** The speech balloons' scale. */
    public NpcBuilder speechScale(final float scale) {
        this.speechScale = scale;
        return this;
    }

    /** A spawn rule: adds the trigger and the locations. */
    public NpcBuilder spawn(final StoryTrigger trigger, final NpcSpawnLocation... locations) {
        // Appends to the same flat lists as when() and where(). So spawn(t, a) stores the same
        // data as when(t) followed by where(a).
        when.add(trigger);
        where.addAll(List.of(locations));
        return this;
    }

    public NpcBuilder when(final StoryTrigger... triggers) {
        when.addAll(List.of(triggers));
        return this;
    }

    /** Gates spawning. */
    public NpcBuilder spawnCondition(final LootItemCondition.Builder... conditions) {
        for (LootItemCondition.Builder c : conditions) spawnCondition.add(c.build());
        return this;
    }

    public NpcBuilder where(final NpcSpawnLocation... locations) {
        where.addAll(List.of(locations));
        return this;
    }

    /** The pause between idle lines; NpcSpeech.DEFAULT_COOLDOWN by default. */
    public NpcBuilder speechCooldown(final IntProvider cooldown) {
        this.speechCooldown = cooldown;
        return this;
    }

    public NpcBuilder idle(final SpeechLine... lines) {
        idle.addAll(List.of(lines));
        return this;
    }

    public NpcBuilder nothingToSay(final SpeechLine... lines) {
        nothingToSay.addAll(List.of(lines));
        return this;
    }

    /** Lines for the named event; repeated calls add to the same list. */
    public NpcBuilder on(final String event, final SpeechLine... lines) {
        // computeIfAbsent creates the event's list on first use, and later calls append to it.
        onEvent.computeIfAbsent(event, k -> new ArrayList<>()).addAll(List.of(lines));
        return this;
    }

    public NpcBuilder title(final String langKey) {
        this.title = Optional.of(langKey);
        return this;
    }

    public NpcBuilder visibility(final NpcVisibility visibility) {
        this.visibility = visibility;
        return this;
    }

    public NpcBuilder hidden() {
        // Shorthand for visibility(NpcVisibility.HIDDEN); a later visibility call overrides it.
        return visibility(NpcVisibility.HIDDEN);
    }

    /** Who sees the relationship bar; PUBLIC when never called. */
    public NpcBuilder relationshipBar(final RelationshipBar relationshipBar) {
        this.relationshipBar = relationshipBar;
        return this;
    }

    /** Adds a gift rule; the rule ids must be unique. */
    public NpcBuilder gift(final GiftRule rule) {
        // A linear scan against every rule added so far. It throws before adding, so the list
        // never holds two rules with equal ids.
        for (GiftRule other : gifts) {
            if (other.id().equals(rule.id())) throw new IllegalStateException(
                    key.key().identifier() + ": two gift rules with the id " + rule.id());
        }
        gifts.add(rule);
        return this;
    }

    /** Builds the rule and chains it. */
    public NpcBuilder gift(final GiftRule.Builder rule) {
        // The rule is built at call time and then goes through the same duplicate-id check.
        return gift(rule.build());
    }

    /** A rule carrying its own stock; a rule with offers names no table. */
    public NpcBuilder trades(final List<TradeTable.Offer> offers, final LootItemCondition... conditions) {
        // An empty list is rejected at once, with the NPC's identifier in the message.
        if (offers.isEmpty()) throw new IllegalArgumentException(key.key().identifier()
                + ": a trade rule with offers needs at least one");
        // The table key is null here because the rule carries its own stock. The offers are
        // copied, so later changes to the caller's list are not seen.
        trades.add(new NpcDefinition.TradeRule(List.of(conditions), null, List.copyOf(offers)));
        return this;
    }

    /** Items taken off the price at `stage`; 1 to 99. */
    public NpcBuilder tradeDiscount(final RelationshipStage stage, final int items) {
        // Bounds are inclusive: 1 and 99 pass, 0 and 100 throw. A second call for the same stage
        // overwrites the first.
        if (items < 1 || items > 99) {
            throw new IllegalArgumentException("A discount takes 1 to 99 items off: " + items);
        }
        tradeDiscount.put(stage, items);
        return this;
    }

    public NpcBuilder tradeTitle(final Component title) {
        this.tradeTitle = title;
        return this;
    }

    public NpcBuilder movement(
            final boolean teleportWhenStuck,
            final int unseenWait,
            final int minDistance
    ) {
        this.movement = new NpcDefinition.Movement(
                teleportWhenStuck,
                unseenWait,
                minDistance
        );
        return this;
    }

    public NpcBuilder tradesOpenWhenIdle(final boolean open) {
        this.tradesOpenWhenIdle = open;
        return this;
    }

    public NpcBuilder introduction(final ScreenKey screen) {
        this.introduction = Optional.of(screen.key());
        return this;
    }

    /** Seals the definition; throws without an appearance. */
    public NpcDefinition build() {
        // Checked before anything else, so a missing appearance is reported even when other
        // settings are also invalid.
        if (appearance == null) {
            throw new IllegalStateException(key.key().identifier() + ": an NPC needs an appearance");
        }
        // Builds the record in one expression. Lists go through List.copyOf and maps through
        // copies wrapped unmodifiable. Null holders (spawnWith, homeStructure, homeBed,
        // tradeTitle) become Optionals. The Home is rebuilt from the three values of the home()
        // record plus the separate home setters. speech() and downed() run here, so downed()
        // errors surface from build().
        return new NpcDefinition(
                appearance,
                health,
                regeneration,
                new NpcDefinition.RelationshipSettings(
                        initialPlayer,
                        java.util.Collections.unmodifiableMap(new LinkedHashMap<>(npcRelationships)),
                        java.util.Collections.unmodifiableMap(new LinkedHashMap<>(npcStages)),
                        hurtPenalty,
                        downedPenalty,
                        exclusive
                ),
                homeRadius,
                new NpcDefinition.Spawn(
                        List.copyOf(when),
                        List.copyOf(where),
                        List.copyOf(spawnCondition),
                        Optional.ofNullable(spawnWith),
                        spawnWithDistance,
                        spawnDowned,
                        List.copyOf(spawnKeepApart)
                ),
                speech(),
                new NpcDefinition.Home(
                        home.breakPenalty(),
                        home.offerBonus(),
                        home.sleeps(),
                        homeSeek,
                        homeSeekRadius,
                        nomad,
                        Optional.ofNullable(homeStructure),
                        offerBonusCooldown,
                        Optional.ofNullable(homeBed).filter(b -> !b.equals(HomeBed.DEFAULT)),
                        List.copyOf(homeSigns),
                        homeMovable
                ),
                downed(),
                onLostBody,
                sleepover,
                List.copyOf(trades),
                strollInterval,
                new NpcDefinition.Visit(
                        List.copyOf(visitWhen),
                        List.copyOf(visitCondition),
                        visitChancePerDay,
                        visitDuration
                ),
                title,
                visibility,
                relationshipBar,
                List.copyOf(gifts),
                new NpcDefinition.TradeOptions(
                        java.util.Collections.unmodifiableMap(new EnumMap<>(tradeDiscount)),
                        Optional.ofNullable(tradeTitle),
                        tradesOpenWhenIdle
                ),
                movement,
                introduction
        );
    }

    /**
     * Builds the downed block, or none when nothing of it is set.
     * A half-set block throws.
     */
    private Optional<NpcDefinition.Downed> downed() {
        // The identifier text prefixes every downed error.
        String id = key.key().identifier().toString();
        // teleportHome and boonCooldown are not part of this test, so setting only those still
        // yields an empty downed block.
        if (form == null) {
            if (altars.isEmpty() && shrine == null && cost.isEmpty() && comebackScreen.isEmpty()) {
                return Optional.empty();
            }
            throw new IllegalStateException(
                    id + ": an altar, shrine, cost or comeback screen needs a downedForm");
        }
        // With a form set, at least one altar and a shrine are required. cost and comebackScreen
        // stay optional.
        if (altars.isEmpty()) throw new IllegalStateException(
                id + ": a character with a downed form needs an altar");
        if (shrine == null) throw new IllegalStateException(
                id + ": a character with a downed form needs a shrine");
        var downed = new NpcDefinition.Downed(
                form,
                List.copyOf(altars),
                shrine,
                cost,
                comebackScreen,
                teleportHome,
                boonCooldown
        );
        // Further checks run on the assembled record. All problems are reported together in one
        // exception, joined by "; ".
        var problems = DownedChecks.problems(downed);
        if (!problems.isEmpty()) throw new IllegalStateException(id + ": " + String.join("; ", problems));
        return Optional.of(downed);
    }

    private NpcSpeech speech() {
        var on = new LinkedHashMap<String, List<SpeechLine>>();
        // Each event's list is copied in the map's order. The map itself is then wrapped
        // unmodifiable.
        onEvent.forEach((event, lines) -> on.put(event, List.copyOf(lines)));
        return new NpcSpeech(
                speechCooldown,
                List.copyOf(idle),
                List.copyOf(nothingToSay),
                java.util.Collections.unmodifiableMap(on),
                speechScale
        );
    }

    /** Registers the built definition and returns its holder. */
    public Holder.Reference<NpcDefinition> register() {
        // build() runs first, so any of its exceptions stop registration before the context is
        // touched.
        return ctx.register(key.key(), build());
    }
}
