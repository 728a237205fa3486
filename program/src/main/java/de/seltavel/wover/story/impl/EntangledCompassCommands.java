/*
 * Builds the Brigadier subtree for the compass command and carries out its subcommands against
 * each player's story data through EntangledCompasses. node() assembles the literals, and
 * locations() hangs the same set of destination branches under the compass argument of both add
 * and remove. Each branch takes an Action that runs as the branch's command and a LocationOf that
 * turns parsed arguments into a CompassLocation when the command runs. Every executing method
 * first checks the compass id through compass(), so an unknown id fails with an error before any
 * player data is read or changed.
 */
package de.seltavel.wover.story.impl;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import de.seltavel.wover.story.api.CompassLocation;
import de.seltavel.wover.story.api.CompassPlace;
import de.seltavel.wover.story.api.ContentRef;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.impl.item.EntangledCompassItem;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.ResourceKeyArgument;
import net.minecraft.commands.arguments.ResourceOrTagKeyArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.ApiStatus;

/**
 * {@code compass ...} — manages the entangled-compass destinations of players.
 * <pre>
 * compass add      &lt;targets&gt; &lt;compass&gt; &lt;location&gt; [name]
 * compass remove   &lt;targets&gt; &lt;compass&gt; &lt;location&gt;
 * compass remove   &lt;targets&gt; &lt;compass&gt; key &lt;key...&gt;
 * compass clear    &lt;targets&gt; &lt;compass&gt;
 * compass list     &lt;player&gt; &lt;compass&gt;
 *
 * &lt;location&gt; = npc &lt;npc&gt; | npc_home &lt;npc&gt; | structure &lt;structure&gt; |
 *               nearest_structure &lt;structure&gt; | pos &lt;pos&gt; [dimension]
 * </pre>
 * {@code add} entangles a destination with the compass of each target.
 */
@ApiStatus.Internal
public final class EntangledCompassCommands {

	/**
	 * Thrown by compass() when the typed id does not resolve to an entangled compass; the id goes
	 * into the message through String.valueOf.
	 */
	private static final DynamicCommandExceptionType ERROR_NOT_A_COMPASS = new DynamicCommandExceptionType(
			id -> Component.translatable("wover.story.command.compass.not_a_compass", String.valueOf(id))
	);
	/**
	 * Passed to getResourceOrTagKey as the error it raises when the parsed key does not belong to
	 * the structure registry.
	 */
	private static final DynamicCommandExceptionType ERROR_NOT_A_STRUCTURE = new DynamicCommandExceptionType(
			id -> Component.literal("Not a structure id: " + id)
	);

	/**
	 * Offers the id of every registered item that is an EntangledCompassItem; these are only
	 * suggestions, so a typed id is still checked by compass().
	 */
	private static final SuggestionProvider<CommandSourceStack> COMPASSES =
			(context, builder) -> SharedSuggestionProvider.suggest(
					BuiltInRegistries.ITEM.stream()
							.filter(EntangledCompassItem.class::isInstance)
							.map(item -> BuiltInRegistries.ITEM.getKey(item).toString()),
					builder
			);

	/** Every destination key the targets currently carry on the given compass. */
	private static final SuggestionProvider<CommandSourceStack> KEYS = (context, builder) -> {
		// Suggestions are asked for while the line is still being typed, so the compass or targets
		// argument may be missing or fail to resolve; any such failure yields no suggestions
		// instead of an error.
		try {
			Identifier compass = IdentifierArgument.getId(context, "compass");
			// distinct() collapses a key that several targets carry into one suggestion.
			return SharedSuggestionProvider.suggest(
					EntityArgument.getPlayers(context, "targets").stream()
							.flatMap(p -> EntangledCompasses.data(p).compassPlaces(compass).stream())
							.map(CompassPlace::key)
							.distinct(),
					builder
			);
		} catch (CommandSyntaxException | IllegalArgumentException e) {
			return builder.buildFuture();
		}
	};

	/**
	 * Holds only static members and is never instantiated.
	 */
	private EntangledCompassCommands() {
	}

	private static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return Commands.literal(name);
	}

	private static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return Commands.argument(name, type);
	}

	/**
	 * Returns the unregistered subtree for the caller to attach. Only add passes named as true, so
	 * only add accepts a trailing display name; remove also gets a key branch for places that no
	 * location argument can express, and list takes exactly one player.
	 */
	public static ArgumentBuilder<CommandSourceStack, ?> node() {
		return literal("compass")
				.then(literal("add")
						.then(argument("targets", EntityArgument.players())
								.then(locations(argument("compass", IdentifierArgument.id()).suggests(COMPASSES),
										true, EntangledCompassCommands::add))))
				.then(literal("remove")
						.then(argument("targets", EntityArgument.players())
								.then(locations(argument("compass", IdentifierArgument.id()).suggests(COMPASSES),
										false, EntangledCompassCommands::remove)
										.then(literal("key")
												.then(argument("key", StringArgumentType.greedyString())
														.suggests(KEYS)
														.executes(EntangledCompassCommands::removeKey))))))
				.then(literal("clear")
						.then(argument("targets", EntityArgument.players())
								.then(argument("compass", IdentifierArgument.id())
										.suggests(COMPASSES)
										.executes(EntangledCompassCommands::clear))))
				.then(literal("list")
						.then(argument("player", EntityArgument.player())
								.then(argument("compass", IdentifierArgument.id())
										.suggests(COMPASSES)
										.executes(EntangledCompassCommands::list))));
	}

	/**
	 * Adds one {@code <location>} child per destination type — npc, npc home, structure,
	 * nearest structure and block position with optional dimension; when {@code named},
	 * each also takes a trailing {@code [name]}.
	 */
	private static <T extends ArgumentBuilder<CommandSourceStack, T>> T locations(
			T parent,
			boolean named,
			Action action
	) {
		// Both literals get an identical npc argument and differ only in the home flag captured
		// for that pass of the loop.
		for (String kind : new String[]{"npc", "npc_home"}) {
			boolean home = kind.equals("npc_home");
			RequiredArgumentBuilder<CommandSourceStack, ResourceKey<NpcDefinition>> npc =
					argument("npc", ResourceKeyArgument.key(NpcRegistry.NPC_REGISTRY))
							.executes(ctx -> action.run(ctx, npcLocation(ctx, home), Optional.empty()));
			// The name child reuses the same resolver, so the location is parsed from the npc
			// argument and the rest of the line becomes the name.
			if (named) npc.then(name(ctx -> npcLocation(ctx, home), action));
			parent.then(literal(kind).then(npc));
		}
		// Same pattern as the npc loop: structure and nearest_structure differ only in the near
		// flag.
		for (String kind : new String[]{"structure", "nearest_structure"}) {
			boolean near = kind.equals("nearest_structure");
			RequiredArgumentBuilder<CommandSourceStack, ResourceOrTagKeyArgument.Result<Structure>> structure =
					argument("structure", ResourceOrTagKeyArgument.resourceOrTagKey(Registries.STRUCTURE))
							.executes(ctx -> action.run(ctx, structureLocation(ctx, near), Optional.empty()));
			if (named) structure.then(name(ctx -> structureLocation(ctx, near), action));
			parent.then(literal(kind).then(structure));
		}
		// Built before pos because it has to exist when it is attached as a child of pos; it
		// resolves with the dimension argument included.
		RequiredArgumentBuilder<CommandSourceStack, Identifier> dimension =
				argument("dimension", DimensionArgument.dimension())
						.executes(ctx -> action.run(ctx, posLocation(ctx, true), Optional.empty()));
		if (named) dimension.then(name(ctx -> posLocation(ctx, true), action));
		RequiredArgumentBuilder<CommandSourceStack, ?> pos =
				argument("pos", BlockPosArgument.blockPos())
						.executes(ctx -> action.run(ctx, posLocation(ctx, false), Optional.empty()))
						.then(dimension);
		// Name directly after the position, with no dimension argument; this resolves through
		// posLocation(ctx, false).
		if (named) pos.then(name(ctx -> posLocation(ctx, false), action));
		parent.then(literal("pos").then(pos));
		return parent;
	}

	/**
	 * The greedy string consumes the rest of the input, so this node must stay a leaf; the text
	 * becomes a literal component and is not translated.
	 */
	private static RequiredArgumentBuilder<CommandSourceStack, String> name(
			LocationOf location,
			Action action
	) {
		return argument("name", StringArgumentType.greedyString())
				.executes(ctx -> action.run(
						ctx,
						location.get(ctx),
						Optional.of(Component.literal(StringArgumentType.getString(ctx, "name")))
				));
	}

	private static CompassLocation npcLocation(CommandContext<CommandSourceStack> ctx, boolean home) {
		// getArgument takes the raw ResourceKey class because a parameterized class literal is not
		// possible, so the result is an unchecked conversion.
		ResourceKey<NpcDefinition> npc = ctx.getArgument("npc", ResourceKey.class);
		return home ? CompassLocation.npcHome(npc.identifier()) : CompassLocation.npc(npc.identifier());
	}

	private static CompassLocation structureLocation(CommandContext<CommandSourceStack> ctx, boolean near)
			throws CommandSyntaxException {
		ResourceOrTagKeyArgument.Result<Structure> result = ResourceOrTagKeyArgument.getResourceOrTagKey(
				ctx,
				"structure",
				Registries.STRUCTURE,
				ERROR_NOT_A_STRUCTURE
		);
		// unwrap() gives an Either of a single structure key or a tag key, for example
		// minecraft:village_plains versus #minecraft:village; each side maps to a ContentRef
		// through the matching of overload.
		ContentRef<Structure> ref = result.unwrap()
				.map(ContentRef::of, ContentRef::of);
		return near ? CompassLocation.nearestStructure(ref) : CompassLocation.structure(ref);
	}

	private static CompassLocation posLocation(CommandContext<CommandSourceStack> ctx, boolean withDimension)
			throws CommandSyntaxException {
		BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
		// The dimension argument yields a level, and dimension() takes its key; without the
		// argument the single-argument at(pos) is used.
		return withDimension
				? CompassLocation.at(pos, DimensionArgument.getDimension(ctx, "dimension").dimension())
				: CompassLocation.at(pos);
	}

	/**
	 * Every executing method calls this first, so an unknown compass id ends the command with
	 * ERROR_NOT_A_COMPASS before any player is touched.
	 */
	private static Identifier compass(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Identifier id = IdentifierArgument.getId(ctx, "compass");
		if (EntangledCompasses.compass(id).isEmpty()) throw ERROR_NOT_A_COMPASS.create(id);
		return id;
	}

	private static int add(CommandContext<CommandSourceStack> ctx, CompassLocation location, Optional<Component> name)
			throws CommandSyntaxException {
		Identifier compass = compass(ctx);
		// compass() has just looked up this same id, so orElseThrow is not expected to fire here.
		EntangledCompassItem item = EntangledCompasses.compass(compass).orElseThrow();

		Collection<ServerPlayer> players = EntityArgument.getPlayers(ctx, "targets");
		int added = 0;
		for (ServerPlayer player : players) {
			// Only players for whom entangle reports a change are counted and announced; the
			// stored place is fetched again by key so the announcement uses the entry as it was
			// stored.
			if (EntangledCompasses.entangle(player, compass, location, name)) {
				added++;
				EntangledCompasses.data(player)
						.compassPlace(compass, location.key())
						.ifPresent(place -> EntangledCompasses.announce(player, item, place));
			}
		}

		// Copied into a final local because the message supplier lambda below captures it.
		final int count = added;
		// Arguments are key, compass, added and skipped; with three targets of which two were
		// newly entangled the message gets 2 and 1. The true flag also broadcasts it to operators.
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"wover.story.command.compass.added", location.key(), compass.toString(), count, players.size() - count
		), true);
		// Returns the number of targets, not the number of new entanglements.
		return players.size();
	}

	private static int remove(CommandContext<CommandSourceStack> ctx, CompassLocation location, Optional<Component> name)
			throws CommandSyntaxException {
		// A place is identified by its location's key; the name plays no part in removal.
		return removeKey(ctx, location.key());
	}

	private static int removeKey(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// Trimmed so that stray spaces around the greedy key do not stop it matching a stored key.
		return removeKey(ctx, StringArgumentType.getString(ctx, "key").trim());
	}

	private static int removeKey(CommandContext<CommandSourceStack> ctx, String key)
			throws CommandSyntaxException {
		Identifier compass = compass(ctx);

		int removed = 0;
		for (ServerPlayer player : EntityArgument.getPlayers(ctx, "targets")) {
			// Counts the players that actually had the key; players without it are passed over
			// without error.
			if (EntangledCompasses.data(player).removeCompassPlace(compass, key)) removed++;
		}

		final int count = removed;
		// When no target had the key the command reports failure and returns 0 instead of a
		// success message.
		if (count == 0) {
			ctx.getSource().sendFailure(Component.translatable(
					"wover.story.command.compass.not_known", key, compass.toString()
			));
			return 0;
		}
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"wover.story.command.compass.removed", key, compass.toString(), count
		), true);
		return count;
	}

	private static int clear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Identifier compass = compass(ctx);

		int places = 0;
		Collection<ServerPlayer> players = EntityArgument.getPlayers(ctx, "targets");
		for (ServerPlayer player : players) {
			StoryPlayerData data = EntangledCompasses.data(player);
			// Iterates a copy so that removing places does not run over the list being walked.
			for (CompassPlace place : List.copyOf(data.compassPlaces(compass))) {
				// The count spans all players; two targets holding three and one places give 4.
				if (data.removeCompassPlace(compass, place.key())) places++;
			}
		}

		final int count = places;
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"wover.story.command.compass.cleared", compass.toString(), count, players.size()
		), true);
		// Returns the total number of removed places, not the number of players.
		return count;
	}

	private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Identifier compass = compass(ctx);
		ServerPlayer player = EntityArgument.getPlayer(ctx, "player");

		List<CompassPlace> places = EntangledCompasses.data(player).compassPlaces(compass);
		if (places.isEmpty()) {
			ctx.getSource().sendSuccess(() -> Component.translatable(
					"wover.story.command.compass.list_empty", player.getDisplayName(), compass.toString()
			), false);
			return 0;
		}
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"wover.story.command.compass.list", player.getDisplayName(), places.size(), compass.toString()
		), false);
		for (CompassPlace place : places) {
			// Known coordinates are shown as dimension and position; without them, a fixed
			// location reads as not found and any other as followed.
			Component where = place.at().map(at -> Component.literal(
					at.dimension().identifier() + " " + at.pos().toShortString()
			)).orElseGet(() -> Component.translatable(
					place.location().isFixed()
							? "wover.story.command.compass.not_found"
							: "wover.story.command.compass.followed"
			));
			ctx.getSource().sendSuccess(() -> Component.translatable(
					"wover.story.command.compass.list_entry", place.shownName(), place.key(), where
			), false);
		}
		// Result is the number of listed places; the empty case above returns 0.
		return places.size();
	}

	/** Runs a command for a resolved destination and an optional display name. */
	@FunctionalInterface
	private interface Action {
		/**
		 * Shared by add and remove so that locations() can wire either one into every destination
		 * branch.
		 */
		int run(CommandContext<CommandSourceStack> ctx, CompassLocation location, Optional<Component> name)
				throws CommandSyntaxException;
	}

	/** Resolves the destination from the parsed command arguments. */
	@FunctionalInterface
	private interface LocationOf {
		/**
		 * Lets name() resolve the destination at execution time with the same resolver as the
		 * branch without a name.
		 */
		CompassLocation get(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
	}
}
