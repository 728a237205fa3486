package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.change.Affected;
import de.seltavel.wover.story.impl.change.ChangeActions;
import de.seltavel.wover.story.impl.change.StoryReset;
import de.seltavel.wover.story.impl.spawn.NpcSpawner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Checks the recorded story dimensions against the dimensions that actually exist
 * ({@link #onServerStarted}). A reset or replaced dimension becomes a pending change that
 * operators are prompted about: {@code respawn}, {@code reset} or {@code ignore}; a change
 * still pending from an earlier run gets the configured default. Characters living in a
 * missing dimension are suspended and resume once the dimension is back.
 */
@ApiStatus.Internal
public final class WorldChanges {
	/** How a prompt line reaches a player - chat by default, see {@link #setMessenger}. */
	@FunctionalInterface
	public interface Messenger {
		void send(ServerPlayer player, Component message);
	}

	private static final Messenger CHAT = ServerPlayer::sendSystemMessage;

	/**
	 * Volatile so a setter called from another thread is seen by the server thread without
	 * locking.
	 */
	private static volatile Messenger messenger = CHAT;
	private static volatile Predicate<ServerPlayer> operatorCheck = WorldChanges::isOperator;

	private WorldChanges() {
	}

	/** Route the prompt lines elsewhere. {@code null} restores the chat. */
	public static void setMessenger(@Nullable Messenger messenger) {
		WorldChanges.messenger = messenger == null ? CHAT : messenger;
	}

	/** Replace the check for who gets the prompt. {@code null} restores {@link #isOperator}. */
	public static void setOperatorCheck(@Nullable Predicate<ServerPlayer> check) {
		operatorCheck = check == null ? WorldChanges::isOperator : check;
	}

	/** Game masters, or the owner of a single-player world. */
	public static boolean isOperator(ServerPlayer player) {
		return Commands.LEVEL_GAMEMASTERS.check(player.permissions())
				|| player.level().getServer().isSingleplayerOwner(player.nameAndId());
	}

	private static ResourceKey<Level> levelKey(Identifier dimension) {
		return ResourceKey.create(Registries.DIMENSION, dimension);
	}

	/** What a change would affect: characters living in it, and quests those can reach. */
	public static Affected affected(MinecraftServer server, Identifier dimension) {
		Registry<QuestDefinition> quests = server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY);
		// A quest with no giver, or an unknown quest id, maps to empty.
		return Affected.of(StoryState.get(server), dimension, questId -> quests
				.getOptional(QuestRegistry.createKey(questId))
				.flatMap(QuestDefinition::giver)
				.map(ResourceKey::identifier));
	}

	/** The join-time check: applies pending defaults, then detects mismatches. Failures are logged. */
	public static void onServerStarted(MinecraftServer server) {
		try {
			// Order matters. Defaults go only to changes left pending by an earlier run. If
			// detect() ran first, the mismatches it adds now would get the default at once, and
			// operators would never be asked.
			applyPendingDefaults(server);
			detect(server);
		} catch (RuntimeException exception) {
			// A failing check must not keep the world from loading.
			LibWoverStory.C.LOG.error("Checking the story against the dimensions failed", exception);
		}
	}

	/**
	 * Applies the configured default decision to changes still pending from an earlier run
	 * whose dimension still mismatches; other pending changes are dropped.
	 * Returns the dimensions the default was applied to.
	 */
	public static List<Identifier> applyPendingDefaults(MinecraftServer server) {
		StoryState story = StoryState.get(server);
		List<Identifier> handled = new ArrayList<>();
		// Keyed by dimension. The merge function keeps the first mismatch when one dimension is
		// reported twice; without it, toMap would throw IllegalStateException on the duplicate
		// key.
		var current = StoryFingerprints.check(server).stream()
				.collect(Collectors.toMap(StoryFingerprints.Mismatch::dimension, m -> m, (a, b) -> a));
		// The loop removes pending changes, directly or through apply(), so it walks a snapshot
		// rather than the live list.
		for (StoryFingerprints.Mismatch pending : List.copyOf(story.pendingChanges())) {
			var now = current.get(pending.dimension());
			// A missing level is not resolved by a default. It is dropped here, and detect()
			// suspends its characters instead.
			if (now != null && now.problem() != StoryFingerprints.Problem.LEVEL_MISSING) {
				// Maps each configured default to the action of the same name. A new config value
				// must be added here, or the switch no longer compiles.
				var chosen = switch (StoryConfig.settings().dimensionResetDefault()) {
					case RESPAWN -> ChangeActions.Action.RESPAWN;
					case RESET -> ChangeActions.Action.RESET;
					case IGNORE -> ChangeActions.Action.IGNORE;
				};
				LibWoverStory.C.LOG.info(
						"Nobody decided about the dimension {} ({}): applying the default \"{}\"",
						pending.dimension(), pending.problem(), chosen.name().toLowerCase(Locale.ROOT)
				);
				// The default never wipes memory (forget is false). With no actor, a respawn falls
				// back to the first non-spectator player online.
				apply(server, pending.dimension(), chosen, false, null);
				handled.add(pending.dimension());
			} else {
				// Matching again or missing - detect() handles it anew.
				story.removePendingChange(pending.dimension());
			}
		}
		return handled;
	}

	/**
	 * Compare the recorded dimensions with the existing ones: mismatches become pending
	 * changes (prompting operators), missing dimensions suspend their characters until the
	 * content is back - and resume them as soon as it is.
	 */
	public static List<StoryFingerprints.Mismatch> detect(MinecraftServer server) {
		StoryState story = StoryState.get(server);
		List<StoryFingerprints.Mismatch> mismatches = StoryFingerprints.check(server);

		// characters resume their suspension first, so missing dimensions can suspend again
		Set<Identifier> missing = new HashSet<>();
		for (StoryFingerprints.Mismatch m : mismatches) {
			if (m.problem() == StoryFingerprints.Problem.LEVEL_MISSING) {
				missing.add(m.dimension());
			}
		}
		for (Identifier id : ChangeActions.resume(story, missing)) {
			LibWoverStory.C.LOG.info("{} resumes: the dimensions it lives in are back", id);
		}

		for (StoryFingerprints.Mismatch m : mismatches) {
			if (m.problem() == StoryFingerprints.Problem.LEVEL_MISSING) {
				Affected affected = affected(server, m.dimension());
				for (Identifier id : ChangeActions.suspend(story, affected)) {
					LibWoverStory.C.LOG.warn(
							"{} is suspended: the dimension {} does not exist (it resumes when the dimension is back)",
							id, m.dimension()
					);
				}
			} else if (!story.pendingChanges().contains(m)) {
				story.addPendingChange(m);
				LibWoverStory.C.LOG.warn(
						"The dimension {} does not match the story ({}): an operator is asked what to do about it",
						m.dimension(), m.problem()
				);
			}
		}
		return mismatches;
	}

	/** Discards the character's loaded body in whichever level it is. */
	private static void discardBody(MinecraftServer server, NpcState state) {
		state.entity().ifPresent(uuid -> {
			// Every level is searched and the loop does not stop at the first hit, so a stray copy
			// in another level is discarded too.
			for (ServerLevel level : server.getAllLevels()) {
				Entity found = level.getEntity(uuid);
				if (found != null) {
					found.discard();
				}
			}
		});
	}

	/**
	 * Execute one decision for a mismatched dimension and record the dimension anew.
	 * Returns the characters that were unspawned and now wait for a spawn.
	 */
	public static List<Identifier> apply(
			MinecraftServer server,
			Identifier dimension,
			ChangeActions.Action action,
			boolean forget,
			@Nullable ServerPlayer actor
	) {
		StoryState story = StoryState.get(server);
		Affected affected = affected(server, dimension);
		LibWoverStory.C.LOG.info(
				"Dimension {}: {} (forget memory: {}), affected: {} character(s)",
				dimension, action.name().toLowerCase(Locale.ROOT), forget, affected.npcs().size()
		);
		// IGNORE declares the dimension resolved - nothing in it changes, not even NPCs
		if (action != ChangeActions.Action.IGNORE) {
			for (Affected.NpcEntry entry : affected.npcs()) {
				var state = story.npc(entry.npc());
				// Bodies are removed before the story state changes. discardBody finds them
				// through the entity UUID held in that state.
				discardBody(server, state);
				FormLogic.clear(server, state);
			}
		}
		List<Identifier> unspawned = ChangeActions.apply(story, affected, action, forget);
		// a recreated dimension would otherwise mismatch forever
		ServerLevel level = server.getLevel(levelKey(dimension));
		// The level is null while the dimension does not exist. Then nothing is re-recorded, and
		// the next check reports it again.
		if (level != null) {
			StoryFingerprints.rerecord(level);
		}
		// The pending change is cleared for every action, IGNORE included.
		story.removePendingChange(dimension);
		if (action != ChangeActions.Action.IGNORE) {
			Shrines.clear();
			StoryTriggerEngine.refreshAll(server);
		}

		// Only RESPAWN brings bodies back now. After RESET, the characters wait for their spawn
		// rules.
		if (action == ChangeActions.Action.RESPAWN) {
			for (Identifier id : unspawned) {
				boolean back = respawnOne(server, NpcKeys.npc(id), actor);
				LibWoverStory.C.LOG.info("{}: {}", id, back ? "has a new body" : "waits for its spawn rules");
			}
		}
		return unspawned;
	}

	/**
	 * Respawn a single character now: at its remembered home if the chunk is ready, else -
	 * while it is unspawned - a fresh placement by the spawn rules at the {@code actor} or the
	 * first non-spectator player. Returns whether a body came to be.
	 */
	public static boolean respawnOne(MinecraftServer server, NpcKey npc, @Nullable ServerPlayer actor) {
		var state = npc.state(server);
		if (npc.get(server.overworld()).isEmpty()) {
			return false;
		}
		var home = state.home();
		if (home.isPresent()) {
			ServerLevel level = server.getLevel(home.get().dimension());
			// Home respawn needs the entities at that position to be ready. If it is not ready, or
			// the respawn yields nothing, the code falls through to placement by the spawn rules.
			if (level != null && LostBodies.entitiesReady(level, home.get().pos())
					&& NpcLifecycle.respawn(level, home.get().pos(), npc, actor).isPresent()) {
				return true;
			}
		}
		// An explicit actor wins. Spectators are skipped. With no player online the result is
		// false.
		ServerPlayer player = actor != null ? actor
				: server.getPlayerList().getPlayers().stream().filter(p -> !p.isSpectator()).findFirst().orElse(null);
		return player != null
				&& state.status() == NpcStatus.UNSPAWNED
				&& NpcSpawner.placeByRules(player, npc, NpcLifecycle.SpawnMode.BY_DEFINITION).placed();
	}

	/**
	 * One-character repair: the real body (and downed form) is removed.
	 * {@code respawn=false} resets to unspawned (spawn rules decide again);
	 * {@code respawn=true} keeps memory and respawns at the home or via spawn rules.
	 * Dead characters are refused.
	 */
	public static String repairNpc(MinecraftServer server, NpcKey npc, boolean respawn, boolean forget,
			@Nullable ServerPlayer actor) {
		var state = npc.state(server);
		String id = npc.key().identifier().toString();
		// Checked before anything is discarded, so a dead character's state stays untouched.
		if (state.status() == de.seltavel.wover.story.api.NpcStatus.DEAD) {
			return id + " is dead for good (/wover npc " + id + " revive --force brings it back)";
		}
		discardBody(server, state);
		FormLogic.clear(server, state);
		if (!respawn) {
			state.resetStory(forget);
			StoryTriggerEngine.refreshAll(server);
			LibWoverStory.C.LOG.info("Repair: {} was reset to unspawned (forget memory: {})", id, forget);
			return "Reset " + id + " to unspawned" + (forget ? " and made it forget everything" : " (memory kept)");
		}
		// The character must be unspawned before respawnOne, or its fallback to the spawn rules
		// cannot run.
		state.unspawn();
		boolean back = respawnOne(server, npc, actor);
		LibWoverStory.C.LOG.info("Repair: {} respawned from memory: {}", id, back ? "new body" : "waits for its spawn rules");
		return back
				? "Respawned " + id + " from memory"
				: id + " is unspawned with its memory kept; no place was found now, its spawn rules run again (or use /wover npc "
				+ id + " spawn)";
	}

	/**
	 * Story reset, bodies vanish like in {@link #apply}. With {@code players == null} everything
	 * is reset and the number of characters is returned; otherwise only the given players are
	 * reset and their number is returned.
	 */
	public static int resetStory(MinecraftServer server, @Nullable Collection<UUID> players, boolean forget) {
		StoryState story = StoryState.get(server);
		int count;
		if (players == null) {
			// Copied before the reset runs, since StoryReset may change the set of ids.
			for (Identifier id : List.copyOf(story.npcIds())) {
				var state = story.npc(id);
				discardBody(server, state);
				FormLogic.clear(server, state);
			}
			count = StoryReset.all(story, forget).size();
			LibWoverStory.C.LOG.info("Story reset: everything (forget memory: {}), {} character(s)", forget, count);
		} else {
			StoryReset.players(story, players, forget);
			// This counts the entries of the given collection, duplicates included, not the
			// players the story actually knew.
			count = players.size();
			LibWoverStory.C.LOG.info("Story reset: {} player(s) (forget memory: {})", count, forget);
		}
		// Runs after both branches, so triggers see the reset state.
		StoryTriggerEngine.refreshAll(server);
		return count;
	}

	/**
	 * Re-show the clickable change prompt - to operators only, because answering it changes
	 * the story. Returns the number of pending changes shown.
	 */
	public static int prompt(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		List<StoryFingerprints.Mismatch> pending = StoryState.get(server).pendingChanges();
		// The operator check only runs when something is pending. Non-operators always get 0, even
		// with changes waiting.
		if (!pending.isEmpty() && operatorCheck.test(player)) {
			for (StoryFingerprints.Mismatch change : pending) {
				messenger.send(player, message(server, change, affected(server, change.dimension())));
			}
			return pending.size();
		}
		return 0;
	}

	private static MutableComponent button(String command, String label, String hover, ChatFormatting colour) {
		return Component.translatable(label).withStyle(Style.EMPTY
				.withColor(colour)
				.withBold(true)
				.withClickEvent(new ClickEvent.RunCommand("/" + command))
				.withHoverEvent(new HoverEvent.ShowText(Component.translatable(hover))));
	}

	/** The clickable prompt shown to operators when a dimension does not match the story. */
	public static Component message(MinecraftServer server, StoryFingerprints.Mismatch change, Affected affected) {
		String dimension = change.dimension().toString();
		var text = Component.empty();
		text.append(Component.translatable(
				change.problem() == StoryFingerprints.Problem.ID_CHANGED
						? "wover.story.change.replaced" : "wover.story.change.reset",
				dimension
		).withStyle(ChatFormatting.GOLD));

		// The "nothing" line appears only when there is nothing at all. The character and quest
		// sections are each added only when non-empty.
		if (affected.isEmpty()) {
			text.append(Component.literal("\n")).append(Component.translatable("wover.story.change.nothing"));
		}
		if (!affected.npcs().isEmpty()) {
			var npcs = Component.empty();
			boolean first = true;
			for (Affected.NpcEntry entry : affected.npcs()) {
				if (!first) {
					npcs.append(Component.literal(", "));
				}
				first = false;
				String places = entry.places().stream()
						.map(p -> Component.translatable("wover.story.change.place." + p.name().toLowerCase(Locale.ROOT)).getString())
						.collect(Collectors.joining("/"));
				npcs.append(Component.translatable(NpcKeys.npc(entry.npc()).nameKey()))
						.append(Component.literal(" (" + places
								+ (entry.pendingDelays() > 0 ? ", " + entry.pendingDelays() + " delay" : "") + ")"));
			}
			text.append(Component.literal("\n")).append(Component.translatable("wover.story.change.npcs", npcs));
		}
		if (!affected.quests().isEmpty()) {
			text.append(Component.literal("\n")).append(Component.translatable(
					"wover.story.change.quests",
					affected.quests().stream().map(Identifier::toString).collect(Collectors.joining(", "))
			));
		}

		// The trailing space separates the action. For example, minecraft:overworld with "respawn"
		// becomes "wover story repair dimension minecraft:overworld respawn", and button() adds
		// the leading slash.
		String base = "wover story repair dimension " + dimension + " ";
		text.append(Component.literal("\n"))
				.append(button(base + "respawn", "wover.story.change.respawn",
						"wover.story.change.respawn.hover", ChatFormatting.GREEN)).append(Component.literal(" "))
				.append(button(base + "reset", "wover.story.change.reset_story",
						"wover.story.change.reset_story.hover", ChatFormatting.RED)).append(Component.literal(" "))
				.append(button(base + "ignore", "wover.story.change.ignore",
						"wover.story.change.ignore.hover", ChatFormatting.GRAY));
		// Tells the operator what happens if nobody decides: the next start applies this default.
		text.append(Component.literal("\n")).append(Component
				.translatable("wover.story.change.default", StoryConfig.settings().dimensionResetDefault().id())
				.withStyle(ChatFormatting.GRAY));
		return text;
	}

	/** Lines listing everything that needs looking at. */
	public static List<String> check(MinecraftServer server) {
		StoryState story = StoryState.get(server);
		List<String> lines = new ArrayList<>();
		for (StoryFingerprints.Mismatch m : StoryFingerprints.check(server)) {
			lines.add("dimension " + m.dimension() + ": " + m.problem().name().toLowerCase(Locale.ROOT)
					+ (m.problem() == StoryFingerprints.Problem.LEVEL_MISSING ? " (its characters are suspended)" : ""));
		}
		for (Identifier id : story.npcIds()) {
			var state = story.npc(id);
			// Only suspended characters are listed, along with the status they had before and the
			// dimensions that keep them suspended.
			if (state.status() == de.seltavel.wover.story.api.NpcStatus.SUSPENDED) {
				lines.add(id + ": suspended"
						+ state.suspendedFrom().map(s -> " (was " + s.name().toLowerCase(Locale.ROOT) + ")").orElse("")
						+ ", lives in " + Affected.dimensionsOf(state).stream().map(Identifier::toString).collect(Collectors.joining(", ")));
			}
		}
		for (LostBodies.Finding f : LostBodies.find(server)) {
			lines.add(f.npc() + ": "
					+ (f.kind() == LostBodies.Kind.BODY ? "body" : "downed form")
					+ " is missing at " + f.pos().toShortString() + " in " + f.dimension().identifier()
					+ " (the chunk is loaded)");
		}
		// Lists only what is recorded as pending. It can differ from the fresh check above until
		// detect() runs again.
		for (StoryFingerprints.Mismatch m : story.pendingChanges()) {
			lines.add("waiting for a decision: " + m.dimension() + " (" + m.problem().name().toLowerCase(Locale.ROOT)
					+ ") - /wover story repair dimension " + m.dimension() + " respawn|reset|ignore");
		}
		return lines;
	}
}
