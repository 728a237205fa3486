package de.seltavel.wover.story.api;

import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.story.impl.DownedChecks;
import de.seltavel.wover.story.impl.NpcKeyImpl;
import de.seltavel.wover.structure.api.StructureKey;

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
 * Builds an {@link NpcDefinition}.
 */
public final class NpcBuilder {
	private final BootstrapContext<NpcDefinition> ctx;
	private final NpcKeyImpl key;

	private NpcDefinition.Appearance appearance;
	private int health = 200;
	private NpcDefinition.Regeneration regeneration = NpcDefinition.Regeneration.DEFAULT;

	private IntProvider initialPlayer = ConstantInt.of(0);
	private final Map<ResourceKey<NpcDefinition>, Integer> npcRelationships = new LinkedHashMap<>();
	private final Map<ResourceKey<NpcDefinition>, RelationshipStage> npcStages = new LinkedHashMap<>();
	private Optional<ResourceKey<DialogDefinition>> interaction = Optional.empty();
	private int homeRadius = 16;
	private int strollInterval = 60;
	private NpcDefinition.Movement movement = NpcDefinition.Movement.DEFAULT;

	private final List<StoryTrigger> when = new ArrayList<>();
	private final List<NpcSpawnLocation> where = new ArrayList<>();
	private final List<LootItemCondition> spawnCondition = new ArrayList<>();

	private IntProvider speechCooldown = NpcSpeech.DEFAULT_COOLDOWN;
	private final List<SpeechLine> idle = new ArrayList<>();
	private final List<SpeechLine> nothingToSay = new ArrayList<>();
	private final Map<String, List<SpeechLine>> onEvent = new LinkedHashMap<>();
	private float speechScale = 1f;

	private NpcDefinition.Home home = NpcDefinition.Home.DEFAULT;
	private boolean homeSeek = true;
	private long offerBonusCooldown = -1L;
	private long boonCooldown = -1L;
	private int homeSeekRadius = 48;
	private ContentRef<Structure> homeStructure;
	private HomeBed homeBed;

	private ResourceKey<NpcDefinition> spawnWith;
	private int spawnWithDistance = 6;
	private boolean spawnDowned;
	private boolean nomad;

	private final List<StoryTrigger> visitWhen = new ArrayList<>();
	private final List<LootItemCondition> visitCondition = new ArrayList<>();
	private float visitChancePerDay;
	private int visitDuration = 24000;

	private DownedForm form;
	private final List<ContentRef<Block>> altars = new ArrayList<>();
	private ContentRef<Structure> shrine;
	private Optional<DownedCost> cost = Optional.empty();
	private Optional<LostBodyResponse> onLostBody = Optional.empty();
	private Optional<ResourceKey<DialogDefinition>> comebackDialog = Optional.empty();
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
	private final Map<RelationshipStage, Integer> tradeDiscount = new EnumMap<>(RelationshipStage.class);
	private Component tradeTitle;
	private boolean tradesOpenWhenIdle;

	public NpcBuilder(BootstrapContext<NpcDefinition> ctx, NpcKey key) {
		this.ctx = ctx;
		// Only the resource key of the given handle is kept. Every later error message and the
		// registration use it.
		this.key = new NpcKeyImpl(key.key());
	}

	/**
	 * The character's appearance, from a model and a texture.
	 */
	public NpcBuilder appearance(Identifier model, Identifier texture) {
		// Replaces the whole appearance. An emissive texture, portrait, face, icon, size or hover
		// set earlier is dropped, so call this first.
		this.appearance = new NpcDefinition.Appearance(model, texture);
		return this;
	}

	/**
	 * The character's appearance, with an additional emissive texture.
	 */
	public NpcBuilder appearance(Identifier model, Identifier texture, Identifier emissive) {
		this.appearance = new NpcDefinition.Appearance(model, texture, Optional.empty(), Optional.empty(), Optional.of(emissive));
		return this;
	}

	/**
	 * Adds an emissive texture to the appearance set before.
	 */
	public NpcBuilder emissive(Identifier emissive) {
		// The appearance refinements below all need appearance() first and throw an
		// IllegalStateException otherwise.
		if (appearance == null) {
			throw new IllegalStateException("Set the appearance before the emissive texture");
		}
		this.appearance = appearance.withEmissive(emissive);
		return this;
	}

	/**
	 * Adds a portrait to the appearance set before.
	 */
	public NpcBuilder portrait(Identifier portrait) {
		if (appearance == null) {
			throw new IllegalStateException("Set the appearance before the portrait");
		}
		this.appearance = appearance.withPortrait(portrait);
		return this;
	}

	/**
	 * Adds a face to the appearance set before.
	 */
	public NpcBuilder face(NpcDefinition.Face face) {
		if (appearance == null) {
			throw new IllegalStateException("Set the appearance before the face");
		}
		this.appearance = appearance.withFace(face);
		return this;
	}

	/**
	 * Adds an icon to the appearance set before.
	 */
	public NpcBuilder icon(Identifier icon) {
		if (appearance == null) {
			throw new IllegalStateException("Set the appearance before the icon");
		}
		this.appearance = appearance.withIcon(icon);
		return this;
	}

	/**
	 * How big the character is, in blocks. Needs the appearance set before.
	 *
	 * @param width  the width of the collision box
	 * @param height the height of the collision box
	 */
	public NpcBuilder size(float width, float height) {
		return size(new NpcDefinition.Size(width, height));
	}

	/**
	 * Like {@link #size(float, float)}, with the eye height given as well.
	 */
	public NpcBuilder size(float width, float height, float eyeHeight) {
		return size(new NpcDefinition.Size(width, height, Optional.of(eyeHeight)));
	}

	/**
	 * Shared by both public size methods. Without an eye height, the Size keeps it empty.
	 */
	private NpcBuilder size(NpcDefinition.Size size) {
		if (appearance == null) {
			throw new IllegalStateException("Set the appearance before the size");
		}
		this.appearance = appearance.withSize(size);
		return this;
	}

	/**
	 * For characters that float. Needs the appearance set before.
	 *
	 * @param height the hover height
	 * @return the builder
	 */
	public NpcBuilder hover(float height) {
		if (appearance == null) {
			throw new IllegalStateException("Set the appearance before the hover height");
		}
		this.appearance = appearance.withHover(height);
		return this;
	}

	public NpcBuilder health(int health) {
		this.health = health;
		return this;
	}

	/**
	 * How the character regains health.
	 *
	 * @param per               the health regained each time
	 * @param interval          the ticks between two regenerations
	 * @param whenUnharmedAfter the ticks after damage before regeneration goes on
	 */
	public NpcBuilder regeneration(float per, int interval, int whenUnharmedAfter) {
		this.regeneration = new NpcDefinition.Regeneration(per, interval, whenUnharmedAfter );
		return this;
	}

	/**
	 * The initial relationship to the player.
	 */
	public NpcBuilder initialPlayerRelationship(IntProvider initial) {
		this.initialPlayer = initial;
		return this;
	}

	/**
	 * The initial relationship to another character, as a value. Replaces a
	 * stage set for the same character.
	 */
	public NpcBuilder initialRelationship(NpcKey other, int value) {
		// A relationship to another character is either a value or a stage, never both. The last
		// call for the same character wins.
		this.npcStages.remove(other.key());
		this.npcRelationships.put(other.key(), value);
		return this;
	}

	/**
	 * The initial relationship to the player, by stage.
	 */
	public NpcBuilder initialPlayerRelationship(RelationshipStage stage) {
		// The stage becomes an IntProvider, so the player entry holds one form only, unlike the
		// per-character maps.
		this.initialPlayer = RelationshipValue.provider(stage);
		return this;
	}

	/**
	 * The initial relationship to another character, by stage. Replaces a
	 * value set for the same character.
	 */
	public NpcBuilder initialRelationship(NpcKey other, RelationshipStage stage) {
		// Mirror of the value overload: the stage replaces any value set for this character.
		this.npcRelationships.remove(other.key());
		this.npcStages.put(other.key(), stage);
		return this;
	}

	/**
	 * What an offence costs the relationship, usually negative numbers.
	 *
	 * @param hurt            hitting the character
	 * @param droppedToDowned knocking the character down
	 */
	public NpcBuilder offencePenalties(int hurt, int droppedToDowned) {
		this.hurtPenalty = hurt;
		this.downedPenalty = droppedToDowned;
		return this;
	}

	/**
	 * Makes the relationship exclusive, see
	 * {@link NpcDefinition.RelationshipSettings.Exclusive}.
	 */
	public NpcBuilder exclusive(int threshold) {
		this.exclusive = Optional.of(new NpcDefinition.RelationshipSettings.Exclusive(threshold));
		return this;
	}

	/**
	 * How the character handles a sleepover.
	 *
	 * @param warmThreshold the minimum relationship
	 * @param offerPenalty  the penalty
	 * @param offerBonus    the bonus
	 */
	public NpcBuilder sleepover(int warmThreshold, int offerPenalty, int offerBonus) {
		this.sleepover = new NpcDefinition.Sleepover(warmThreshold, offerPenalty, offerBonus);
		return this;
	}

	/**
	 * Adds a trade table, gated by the given conditions.
	 */
	public NpcBuilder trades(TradeTableKey table, LootItemCondition... when) {
		// This rule refers to a registered table and carries no inline offers. List.of throws on a
		// null condition.
		trades.add(new NpcDefinition.TradeRule(List.of(when), table.key()));
		return this;
	}

	/**
	 * The dialog opened when interacting with the character.
	 */
	public NpcBuilder interaction(DialogKey dialog) {
		this.interaction = Optional.of(dialog.key());
		return this;
	}

	/**
	 * How far the character roams from its home.
	 */
	public NpcBuilder homeRadius(int blocks) {
		this.homeRadius = blocks;
		return this;
	}

	/**
	 * @param afterTicks idle ticks before the character strolls around
	 */
	public NpcBuilder strollInterval(int afterTicks) {
		this.strollInterval = afterTicks;
		return this;
	}

	/**
	 * How the character treats its home.
	 *
	 * @param breakPenalty the penalty for breaking the home
	 * @param offerBonus   the bonus for offering a home
	 * @param sleeps       whether the character sleeps at home
	 */
	public NpcBuilder home(int breakPenalty, int offerBonus, boolean sleeps) {
		this.home = new NpcDefinition.Home(breakPenalty, offerBonus, sleeps);
		return this;
	}

	/**
	 * Ticks before the offer bonus is granted again; a negative value means once.
	 */
	public NpcBuilder offerBonusCooldown(long ticks) {
		// Every negative input is stored as -1, the "once" marker. For example, -5 and -1 both
		// mean once, while 0 and above are tick cooldowns.
		this.offerBonusCooldown = ticks < 0 ? -1L : ticks;
		return this;
	}

	/**
	 * The offer bonus is granted only once.
	 */
	public NpcBuilder offerBonusOnce() {
		this.offerBonusCooldown = -1L;
		return this;
	}

	/**
	 * Same for the boon; a negative value means once.
	 */
	public NpcBuilder boonCooldown(long ticks) {
		// Same normalisation as offerBonusCooldown: any negative becomes -1.
		this.boonCooldown = ticks < 0 ? -1L : ticks;
		return this;
	}

	public NpcBuilder boonOnce() {
		this.boonCooldown = -1L;
		return this;
	}

	/**
	 * Whether the character seeks a home.
	 */
	public NpcBuilder seekHome(boolean seekHome) {
		this.homeSeek = seekHome;
		return this;
	}

	/**
	 * How far the character searches for its home.
	 */
	public NpcBuilder seekRadius(int blocks) {
		this.homeSeekRadius = blocks;
		return this;
	}

	/**
	 * The structure the character lives in.
	 */
	public NpcBuilder homeStructure(StructureKey<?, ?, ?> structure) {
		this.homeStructure = ContentRef.of(structure.key());
		return this;
	}

	/**
	 * {@link #homeStructure}, as a resource key.
	 */
	public NpcBuilder homeStructure(ResourceKey<Structure> structure) {
		this.homeStructure = ContentRef.of(structure);
		return this;
	}

	/**
	 * {@link #homeStructure}, as any structure of a tag.
	 */
	public NpcBuilder homeStructure(TagKey<Structure> acceptableStructureTags) {
		this.homeStructure = ContentRef.of(acceptableStructureTags);
		return this;
	}

	/**
	 * The character's bed at home.
	 */
	public NpcBuilder homeBed(HomeBed bed) {
		this.homeBed = bed;
		return this;
	}

	/**
	 * Spawns this character with the leader, at most 6 blocks away.
	 */
	public NpcBuilder spawnWith(NpcKey leader) {
		// Uses 6, the same value as the field default.
		return spawnWith(leader, 6);
	}

	/**
	 * Same, with the maximum distance given.
	 */
	public NpcBuilder spawnWith(NpcKey leader, int radius) {
		this.spawnWith = leader.key();
		this.spawnWithDistance = radius;
		return this;
	}

	/**
	 * Spawns the character downed.
	 */
	public NpcBuilder spawnDowned() {
		this.spawnDowned = true;
		return this;
	}

	/**
	 * Makes the character a nomad.
	 */
	public NpcBuilder nomad() {
		this.nomad = true;
		return this;
	}

	/**
	 * Triggers for a visit.
	 */
	public NpcBuilder visitWhen(StoryTrigger... when) {
		// Triggers accumulate across calls; nothing is ever removed.
		this.visitWhen.addAll(List.of(when));
		return this;
	}

	/**
	 * Conditions for a visit.
	 */
	public NpcBuilder visitCondition(LootItemCondition.Builder... when) {
		// Each condition builder is built right away, so changing a builder after this call has no
		// effect here.
		for (var w : when) this.visitCondition.add(w.build());
		return this;
	}

	/**
	 * The chance per day that a visit starts.
	 */
	public NpcBuilder visitChancePerDay(float chance) {
		this.visitChancePerDay = chance;
		return this;
	}

	/**
	 * How long a visit lasts, in ticks.
	 */
	public NpcBuilder visitDuration(int ticks) {
		this.visitDuration = ticks;
		return this;
	}

	/**
	 * The character's form when downed.
	 */
	public NpcBuilder downedForm(DownedForm form) {
		this.form = form;
		return this;
	}

	/**
	 * Altar blocks. A character with a downed form needs at least one.
	 */
	public NpcBuilder altar(BlockKey<?>... blocks) {
		// Each block key becomes a BLOCK registry key from its id. Altars only accumulate.
		for (var block : blocks) this.altars.add(ContentRef.of(ResourceKey.create(Registries.BLOCK, block.id)));
		return this;
	}

	/**
	 * Altar blocks from a block tag.
	 */
	public NpcBuilder altar(TagKey<Block> altarTag) {
		this.altars.add(ContentRef.of(altarTag));
		return this;
	}

	/**
	 * The response when the character's body is lost.
	 */
	public NpcBuilder onLostBody(LostBodyResponse response) {
		this.onLostBody = Optional.of(response);
		return this;
	}

	/**
	 * The shrine structure. A character with a downed form needs one.
	 */
	public NpcBuilder shrine(StructureKey<?, ?, ?> shrine) {
		this.shrine = ContentRef.of(shrine.key());
		return this;
	}

	/**
	 * Same, as a resource key.
	 */
	public NpcBuilder shrine(ResourceKey<Structure> shrine) {
		this.shrine = ContentRef.of(shrine);
		return this;
	}

	/**
	 * Same, from a tag.
	 */
	public NpcBuilder shrine(TagKey<Structure> shrine) {
		this.shrine = ContentRef.of(shrine);
		return this;
	}

	/**
	 * The cost of bringing a downed character back.
	 */
	public NpcBuilder downedCost(DownedCost cost) {
		this.cost = Optional.of(cost);
		return this;
	}

	/**
	 * The dialog when a downed character comes back.
	 */
	public NpcBuilder comebackDialog(DialogKey dialog) {
		this.comebackDialog = Optional.of(dialog.key());
		return this;
	}

	/**
	 * Whether a downed character is teleported home.
	 */
	public NpcBuilder teleportHome(boolean teleportHome) {
		this.teleportHome = teleportHome;
		return this;
	}

	/**
	 * The scale of the character's speech.
	 */
	public NpcBuilder speechScale(float speechScale) {
		this.speechScale = speechScale;
		return this;
	}

	/**
	 * Adds a spawn trigger and spawn locations.
	 */
	public NpcBuilder spawn(StoryTrigger when, NpcSpawnLocation... where) {
		// The trigger and the locations go into separate lists. They are not paired, so every
		// trigger applies to every location added by any call.
		this.when.add(when);
		this.where.addAll(List.of(where));
		return this;
	}

	/**
	 * Adds spawn triggers.
	 */
	public NpcBuilder when(StoryTrigger... when) {
		this.when.addAll(List.of(when));
		return this;
	}

	/**
	 * Adds spawn conditions.
	 */
	public NpcBuilder spawnCondition(LootItemCondition.Builder... when) {
		for (var w : when) this.spawnCondition.add(w.build());
		return this;
	}

	/**
	 * Adds spawn locations.
	 */
	public NpcBuilder where(NpcSpawnLocation... where) {
		this.where.addAll(List.of(where));
		return this;
	}

	/**
	 * The cooldown between two lines, in ticks.
	 */
	public NpcBuilder speechCooldown(IntProvider ticks) {
		this.speechCooldown = ticks;
		return this;
	}

	/**
	 * Lines said when idle.
	 */
	public NpcBuilder idle(SpeechLine... lines) {
		this.idle.addAll(List.of(lines));
		return this;
	}

	/**
	 * Lines said when there is nothing else to say.
	 */
	public NpcBuilder nothingToSay(SpeechLine... lines) {
		this.nothingToSay.addAll(List.of(lines));
		return this;
	}

	/**
	 * Lines said on the named event.
	 */
	public NpcBuilder on(String event, SpeechLine... lines) {
		// Lines for an event already present are appended to, not replaced.
		this.onEvent.computeIfAbsent(event, ignored -> new ArrayList<>()).addAll(List.of(lines));
		return this;
	}

	/**
	 * The lang key of the character's title.
	 */
	public NpcBuilder title(String fallbackDescriptionKey) {
		this.title = Optional.of(fallbackDescriptionKey);
		return this;
	}

	/**
	 * The character's visibility.
	 */
	public NpcBuilder visibility(NpcVisibility visibility) {
		this.visibility = visibility;
		return this;
	}

	/**
	 * Shorthand for {@link NpcVisibility#HIDDEN}.
	 */
	public NpcBuilder hidden() {
		return visibility(NpcVisibility.HIDDEN);
	}

	/**
	 * How the relationship bar is shown, {@link RelationshipBar#PUBLIC} by default.
	 */
	public NpcBuilder relationshipBar(RelationshipBar view) {
		this.relationshipBar = view;
		return this;
	}

	/**
	 * Adds a gift rule. Ids must be unique per character.
	 */
	public NpcBuilder gift(GiftRule gift) {
		// Linear scan over the rules added so far. A duplicate id throws and leaves the first rule
		// in place.
		for (GiftRule g : gifts) {
			if (g.id().equals(gift.id())) {
				throw new IllegalStateException(key.key().identifier() + ": two gift rules with the id " + gift.id());
			}
		}
		gifts.add(gift);
		return this;
	}

	/**
	 * {@link #gift(GiftRule)}, from a builder.
	 */
	public NpcBuilder gift(GiftRule.Builder gift) {
		return gift(gift.build());
	}

	/**
	 * Adds a trade rule with the given offers, gated by the given conditions.
	 * Needs at least one offer.
	 */
	public NpcBuilder trades(List<TradeTable.Offer> offers, LootItemCondition... when) {
		// An empty offer list is rejected here rather than at build time.
		if (offers.isEmpty()) {
			throw new IllegalArgumentException(key.key().identifier() + ": a trade rule with offers needs at least one");
		}
		// The table key is null because the offers are inline. The offers are copied, so later
		// edits to the caller's list do not change the rule.
		this.trades.add(new NpcDefinition.TradeRule(List.of(when), null, List.copyOf(offers)));
		return this;
	}

	/**
	 * A discount at the given relationship stage, 1 to 99 items off.
	 */
	public NpcBuilder tradeDiscount(RelationshipStage stage, int percentOff) {
		// Both ends are inclusive, so 0 and 100 throw. A second call for the same stage overwrites
		// the first.
		if (percentOff < 1 || percentOff > 99) {
			throw new IllegalArgumentException("A discount takes 1 to 99 items off: " + percentOff);
		}
		tradeDiscount.put(stage, percentOff);
		return this;
	}

	/**
	 * The title of the trade panel.
	 */
	public NpcBuilder tradeTitle(Component title) {
		this.tradeTitle = title;
		return this;
	}

	/**
	 * How the character moves.
	 *
	 * @param teleportWhenStuck whether the character teleports when stuck
	 * @param after             the unseen wait
	 * @param blocks            the minimum distance
	 */
	public NpcBuilder movement(boolean teleportWhenStuck, int after, int blocks) {
		this.movement = new NpcDefinition.Movement(teleportWhenStuck, after, blocks);
		return this;
	}

	/**
	 * Whether the trades open when the character is idle.
	 */
	public NpcBuilder tradesOpenWhenIdle(boolean whenIdle) {
		this.tradesOpenWhenIdle = whenIdle;
		return this;
	}

	/**
	 * Every collection is copied, so the builder can still be changed or built again without
	 * touching a definition already returned. Maps go through a LinkedHashMap or an EnumMap copy
	 * to keep their insertion or stage order.
	 */
	public NpcDefinition build() {
		// Appearance is the only value checked here. The downed group is validated in downed().
		if (appearance == null) {
			throw new IllegalStateException(key.key().identifier() + ": an NPC needs an appearance");
		}
		return new NpcDefinition(
				appearance,
				health,
				regeneration,
				new NpcDefinition.RelationshipSettings(
						initialPlayer,
						Collections.unmodifiableMap(new LinkedHashMap<>(npcRelationships)),
						Collections.unmodifiableMap(new LinkedHashMap<>(npcStages)),
						hurtPenalty,
						downedPenalty,
						exclusive
				),
				interaction,
				homeRadius,
				new NpcDefinition.Spawn(
						List.copyOf(when),
						List.copyOf(where),
						List.copyOf(spawnCondition),
						Optional.ofNullable(spawnWith),
						spawnWithDistance,
						spawnDowned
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
						Optional.ofNullable(homeBed).filter(b -> !b.equals(HomeBed.DEFAULT))
				),
				downed(),
				onLostBody,
				sleepover,
				List.copyOf(trades),
				strollInterval,
				new NpcDefinition.Visit(List.copyOf(visitWhen), List.copyOf(visitCondition), visitChancePerDay, visitDuration),
				title,
				visibility,
				relationshipBar,
				List.copyOf(gifts),
				new NpcDefinition.TradeOptions(
						Collections.unmodifiableMap(new EnumMap<>(tradeDiscount)),
						Optional.ofNullable(tradeTitle),
						tradesOpenWhenIdle
				),
				movement
		);
	}

	/**
	 * Rules: with no form, none of altar, shrine, cost or comeback dialog may be set, and the
	 * result is empty. With a form, at least one altar and a shrine are required. onLostBody,
	 * teleportHome and boonCooldown do not count toward this check.
	 */
	private Optional<NpcDefinition.Downed> downed() {
		String id = key.key().identifier().toString();
		if (form == null) {
			if (altars.isEmpty() && shrine == null && cost.isEmpty() && comebackDialog.isEmpty()) {
				return Optional.empty();
			}
			throw new IllegalStateException(id + ": an altar, shrine, cost or comeback dialog needs a downedForm");
		}
		if (altars.isEmpty()) {
			throw new IllegalStateException(id + ": a character with a downed form needs an altar");
		}
		if (shrine == null) {
			throw new IllegalStateException(id + ": a character with a downed form needs a shrine");
		}
		var downed = new NpcDefinition.Downed(
				form,
				List.copyOf(altars),
				shrine,
				cost,
				comebackDialog,
				teleportHome,
				boonCooldown
		);
		// Further checks live in DownedChecks. Every problem it reports is joined with "; " into
		// one exception rather than stopping at the first.
		var problems = DownedChecks.problems(downed);
		if (!problems.isEmpty()) {
			throw new IllegalStateException(id + ": " + String.join("; ", problems));
		}
		return Optional.of(downed);
	}

	/**
	 * Each event's lines are copied into an unmodifiable map that keeps the order in which events
	 * were first added.
	 */
	private NpcSpeech speech() {
		Map<String, List<SpeechLine>> on = new LinkedHashMap<>();
		onEvent.forEach((event, lines) -> on.put(event, List.copyOf(lines)));
		return new NpcSpeech(
				speechCooldown,
				List.copyOf(idle),
				List.copyOf(nothingToSay),
				Collections.unmodifiableMap(on),
				speechScale
		);
	}

	/**
	 * build() runs first, so any validation error throws before anything is registered in the
	 * context.
	 */
	public Holder.Reference<NpcDefinition> register() {
		return ctx.register(key.key(), build());
	}
}
