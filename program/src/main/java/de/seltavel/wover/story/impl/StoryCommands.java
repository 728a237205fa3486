/*
 * Builds the Brigadier command tree under /wover and the handlers its nodes run, for inspecting
 * and changing the story's characters, quests, dialogs, homes and world records. register
 * assembles a detached per-character subtree from helper builders such as visibilityNode,
 * teleportNode and memoryNode, then hangs it beside the tp, shrine, story, quest, home and dialog
 * branches under one root gated by operator permission or singleplayer hosting. Each handler
 * resolves its arguments from the CommandContext, reads or changes the stored state through
 * StoryState and the story's service classes, reports back through say, and returns an integer as
 * the command result. The class keeps no state of its own beyond constant error types and
 * permission predicates. Handlers reached both with and without an optional argument test for it
 * at run time, mostly through hasArgument.
 */
package de.seltavel.wover.story.impl;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import de.seltavel.wover.story.api.GiftRule;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.NpcTeleportTarget;
import de.seltavel.wover.story.api.NpcVisibility;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.RelationshipValue;
import de.seltavel.wover.story.api.StoryExtensions;
import de.seltavel.wover.story.api.StoryFingerprints;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.impl.change.ChangeActions;
import de.seltavel.wover.story.impl.spawn.NpcSpawner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.ResourceKeyArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code /wover} commands of the story: characters, teleports, shrines, quests, homes and dialogs for operators,
 * and {@code /wover story}, which the host of a singleplayer world may use as well.
 */
@ApiStatus.Internal
public final class StoryCommands {
    /**
     * Raised by dialogKey through ResourceKeyArgument.getRegistryKey, with the parsed id, when the
     * key given for "dialog" does not belong to the screen registry.
     */
    private static final DynamicCommandExceptionType ERROR_NOT_A_DIALOG = new DynamicCommandExceptionType(
            id -> Component.literal("Not a dialog id: " + id));
    /**
     * Raised in structurePlaced when the "structure" key does not belong to the structure
     * registry.
     */
    private static final DynamicCommandExceptionType ERROR_NOT_A_STRUCTURE = new DynamicCommandExceptionType(
            id -> Component.literal("Not a structure id: " + id));
    /**
     * Raised by npcKey and by the "other" lookups of the relationship handlers when a key does not
     * belong to the character registry.
     */
    private static final DynamicCommandExceptionType ERROR_NOT_AN_NPC = new DynamicCommandExceptionType(
            id -> Component.literal("Not a character id: " + id));
    /**
     * Raised by questKey when the "quest" key does not belong to the quest registry.
     */
    private static final DynamicCommandExceptionType ERROR_NOT_A_QUEST = new DynamicCommandExceptionType(
            id -> Component.literal("Not a quest id: " + id));

    /**
     * Everyone with the usual operator permission may reach the whole tree.
     */
    private static final Predicate<CommandSourceStack> OPERATOR = Commands.hasPermission(
            Commands.LEVEL_GAMEMASTERS);

    /**
     * The host of a singleplayer world is not an operator of it by default, but may still work with the story of that
     * world through {@code /wover story}.
     */
    private static final Predicate<CommandSourceStack> HOST = source -> {
        // getPlayer yields null for a source that is not a player, such as the console or a
        // command block, so those sources never pass this predicate.
        final ServerPlayer player = source.getPlayer();
        // Passes only for the player who owns the integrated server, which is why a host without
        // operator rights still reaches the parts of the tree gated by HOST.
        return player != null && source.getServer()
                                       .isSingleplayerOwner(player.nameAndId());
    };

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private StoryCommands() {
    }

    /**
     * Fixes the source type of Commands.literal to CommandSourceStack so the long builder chains
     * below need no type witnesses.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return Commands.literal(literal);
    }

    /**
     * Same shorthand for Commands.argument; the type parameter T follows from the ArgumentType
     * passed in.
     */
    private static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return Commands.argument(name, type);
    }

    /**
     * The character subtree is built first as a detached node under the argument "npc" and only
     * attached below. Every handler in it reads that argument through npcKey, so the argument must
     * keep that name. Flags such as --downed, --alive, --force and --permanent are literal
     * children calling the overloads that take a mode or boolean, while the bare node calls the
     * overload without it. Several handlers are reached both with and without "pos" or "player",
     * and tell the two paths apart at run time.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        //the tree of one character, registered behind /wover npc
        final ArgumentBuilder<CommandSourceStack, ?> npc = argument("npc", ResourceKeyArgument.key(
                                                                                NpcRegistry.NPC_REGISTRY))
                .then(literal("info")
                        .executes(StoryCommands::npcInfo))
                .then(literal("spawn")
                        .executes(StoryCommands::npcSpawn)
                        .then(literal("--downed")
                                .executes(ctx -> npcSpawn(ctx, NpcLifecycle.SpawnMode.DOWNED)))
                        .then(literal("--alive")
                                .executes(ctx -> npcSpawn(ctx, NpcLifecycle.SpawnMode.ALIVE)))
                        .then(literal("rule")
                                .executes(StoryCommands::npcSpawnByRule)
                                .then(literal("--downed")
                                        .executes(ctx -> npcSpawnByRule(ctx, NpcLifecycle.SpawnMode.DOWNED)))
                                .then(literal("--alive")
                                        .executes(ctx -> npcSpawnByRule(ctx, NpcLifecycle.SpawnMode.ALIVE)))
                                .then(argument("player", EntityArgument.player())
                                        .executes(StoryCommands::npcSpawnByRule)
                                        .then(literal("--downed")
                                                .executes(ctx -> npcSpawnByRule(ctx, NpcLifecycle.SpawnMode.DOWNED)))
                                        .then(literal("--alive")
                                                .executes(ctx -> npcSpawnByRule(ctx, NpcLifecycle.SpawnMode.ALIVE)))))
                        .then(argument("pos", BlockPosArgument.blockPos())
                                .executes(StoryCommands::npcSpawn)
                                .then(literal("--downed")
                                        .executes(ctx -> npcSpawn(ctx, NpcLifecycle.SpawnMode.DOWNED)))
                                .then(literal("--alive")
                                        .executes(ctx -> npcSpawn(ctx, NpcLifecycle.SpawnMode.ALIVE)))))
                .then(literal("kill")
                        .executes(ctx -> npcKill(ctx, false))
                        .then(literal("--permanent")
                                .executes(ctx -> npcKill(ctx, true))))
                .then(literal("revive")
                        .executes(ctx -> npcRevive(ctx, false))
                        .then(literal("--force")
                                .executes(ctx -> npcRevive(ctx, true)))
                        .then(argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> npcRevive(ctx, false))
                                .then(literal("--force")
                                        .executes(ctx -> npcRevive(ctx, true)))))
                .then(literal("reset")
                        .executes(StoryCommands::npcReset))
                .then(literal("echo")
                        .executes(StoryCommands::npcForm)
                        .then(literal("restore")
                                .executes(StoryCommands::npcFormRestore)))
                .then(visibilityNode())
                .then(teleportNode())
                .then(literal("relationship")
                        .then(literal("npc")
                                .then(argument("other", ResourceKeyArgument.key(NpcRegistry.NPC_REGISTRY))
                                        .then(literal("get")
                                                .executes(StoryCommands::relationshipNpcGet))
                                        .then(literal("set")
                                                .then(relationshipValue()
                                                        .executes(StoryCommands::relationshipNpcSet)))))
                        .then(argument("player", EntityArgument.player())
                                .then(literal("get")
                                        .executes(StoryCommands::relationshipGet))
                                .then(literal("set")
                                        .then(relationshipValue()
                                                .executes(StoryCommands::relationshipSet)))
                                .then(literal("unbond")
                                        .executes(StoryCommands::relationshipUnbond))))
                .then(literal("unbond")
                        .executes(StoryCommands::npcUnbond))
                .then(literal("gifts")
                        .executes(StoryCommands::giftsList)
                        .then(literal("reset")
                                .executes(StoryCommands::giftsReset)
                                .then(argument("player", EntityArgument.player())
                                        .executes(StoryCommands::giftsReset))))
                .then(literal("trades")
                        .executes(StoryCommands::tradesList)
                        .then(literal("restock")
                                .executes(StoryCommands::tradesRestock))
                        .then(literal("open")
                                .then(argument("player", EntityArgument.player())
                                        .executes(StoryCommands::tradesOpen))))
                .then(literal("home")
                        .then(literal("check")
                                .executes(StoryCommands::homeCheckNpc)))
                .then(literal("hurt")
                        .then(literal("allow")
                                .then(argument("player", EntityArgument.player())
                                        .executes(ctx -> hurtAllow(ctx, false))
                                        .then(argument("ticks", IntegerArgumentType.integer(1))
                                                .executes(ctx -> hurtAllow(ctx, true)))))
                        .then(literal("forbid")
                                .then(argument("player", EntityArgument.player())
                                        .executes(StoryCommands::hurtForbid))))
                .then(literal("say")
                        .then(argument("text", StringArgumentType.greedyString())
                                .executes(ctx -> npcSay(ctx, false))))
                .then(literal("whisper")
                        .then(argument("player", EntityArgument.player())
                                .then(argument("text", StringArgumentType.greedyString())
                                        .executes(ctx -> npcSay(ctx, true)))))
                .then(memoryNode());

        // The root admits operators and the host, but every child except the story node repeats
        // requires(OPERATOR), so a host without operator rights reaches only /wover story. The
        // bare tp form teleports the player giving the command and fails from the console through
        // getPlayerOrException; the form with a player moves that player instead. The compass node
        // comes ready-made from EntangledCompassCommands and gets the operator gate attached here.
        dispatcher.register(literal("wover")
                .requires(OPERATOR.or(HOST))
                .then(literal("npc")
                        .requires(OPERATOR)
                        .then(npc))
                .then(literal("tp")
                        .requires(OPERATOR)
                        .then(argument("npc", ResourceKeyArgument.key(NpcRegistry.NPC_REGISTRY))
                                .executes(ctx -> tpToNpc(ctx, ctx.getSource().getPlayerOrException())))
                        .then(argument("player", EntityArgument.player())
                                .then(argument("npc", ResourceKeyArgument.key(NpcRegistry.NPC_REGISTRY))
                                        .executes(ctx -> tpToNpc(ctx, EntityArgument.getPlayer(ctx, "player"))))))
                .then(literal("shrine")
                        .requires(OPERATOR)
                        .then(literal("locate")
                                .then(argument("npc", ResourceKeyArgument.key(NpcRegistry.NPC_REGISTRY))
                                        .executes(StoryCommands::shrineLocate))))
                .then(storyNode())
                .then(EntangledCompassCommands.node().requires(OPERATOR))

                //quests, homes and dialogs: operators only
                .then(literal("quest")
                        .requires(OPERATOR)
                        .then(literal("list")
                                .then(argument("player", EntityArgument.player())
                                        .executes(StoryCommands::questList)))
                        .then(argument("quest", ResourceKeyArgument.key(QuestRegistry.QUEST_REGISTRY))
                                .then(literal("start")
                                        .then(argument("player", EntityArgument.player())
                                                .executes(ctx -> questStart(ctx, false))
                                                .then(literal("force")
                                                        .executes(ctx -> questStart(ctx, true)))))
                                .then(literal("unique")
                                        .then(literal("clear")
                                                .executes(StoryCommands::questUniqueClear)))
                                .then(literal("advance")
                                        .then(argument("player", EntityArgument.player())
                                                .executes(StoryCommands::questAdvance)
                                                .then(argument("stage", StringArgumentType.string())
                                                        .executes(StoryCommands::questAdvance))))
                                .then(literal("fail")
                                        .then(argument("player", EntityArgument.player())
                                                .executes(StoryCommands::questFail)))
                                .then(literal("reset")
                                        .then(argument("player", EntityArgument.player())
                                                .executes(StoryCommands::questReset)))))
                .then(literal("home")
                        .requires(OPERATOR)
                        .then(literal("check")
                                .then(argument("pos", BlockPosArgument.blockPos())
                                        .executes(StoryCommands::homeCheckPos))))
                .then(literal("dialog")
                        .requires(OPERATOR)
                        .then(literal("list")
                                .executes(StoryCommands::dialogList))
                        .then(literal("open")
                                .then(argument("targets", EntityArgument.players())
                                        .then(argument("dialog", ResourceKeyArgument.key(
                                                              ScreenRegistry.SCREEN_REGISTRY))
                                                .executes(ctx -> dialogOpen(ctx, false))
                                                .then(literal("force")
                                                        .executes(ctx -> dialogOpen(ctx, true))))))
                        .then(literal("reset")
                                .then(argument("targets", EntityArgument.players())
                                        .executes(ctx -> dialogReset(ctx, false))
                                        .then(argument("dialog", ResourceKeyArgument.key(
                                                               ScreenRegistry.SCREEN_REGISTRY))
                                                .executes(ctx -> dialogReset(ctx, true))))))
        );
    }

    /**
     * {@code /wover story}: fingerprints, checks, placed structures, export, repairs and resets - for operators and
     * the host of the world.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> storyNode() {
        // Carries the same gate as the root; it is the one branch below /wover that a non-operator
        // host can use.
        final LiteralArgumentBuilder<CommandSourceStack> story = literal("story")
                .requires(OPERATOR.or(HOST));

        // Lists the recorded dimension fingerprints and returns the number of mismatches.
        story.then(literal("fingerprints")
                .executes(StoryCommands::fingerprints));

        // Returns the number of inconsistencies found, so zero means a consistent story.
        story.then(literal("check")
                .executes(StoryCommands::storyCheck));

        // The position is resolved in the level of the source, so the structure start is recorded
        // for the dimension the command is given in.
        story.then(literal("structure_placed")
                .then(argument("structure", ResourceKeyArgument.key(Registries.STRUCTURE))
                        .then(argument("pos", BlockPosArgument.blockPos())
                                .executes(StoryCommands::structurePlaced))));

        // The bare form passes Optional.empty() to export the whole story; the player form narrows
        // it to one UUID, and that player must be online for EntityArgument to resolve.
        story.then(literal("export")
                .executes(ctx -> storyExport(ctx, Optional.empty()))
                .then(argument("player", EntityArgument.player())
                        .executes(ctx -> storyExport(ctx,
                                Optional.of(EntityArgument.getPlayer(ctx, "player").getUUID())))));

        // The dimension is a plain identifier rather than a dimension argument, so it can name a
        // dimension the server no longer has; suggestions come from the dimensions with a recorded
        // fingerprint. For the character form, respawn passes respawn=true, reset passes false,
        // and --forget adds forget=true.
        story.then(literal("repair")
                .then(literal("dimension")
                        .then(argument("dimension", IdentifierArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        StoryState.get(ctx.getSource().getServer()).fingerprints().keySet().stream()
                                                .map(Identifier::toString), builder))
                                .then(literal("respawn")
                                        .executes(ctx -> repairDimension(ctx, ChangeActions.Action.RESPAWN, false)))
                                .then(literal("ignore")
                                        .executes(ctx -> repairDimension(ctx, ChangeActions.Action.IGNORE, false)))
                                .then(literal("reset")
                                        .executes(ctx -> repairDimension(ctx, ChangeActions.Action.RESET, false))
                                        .then(literal("--forget")
                                                .executes(ctx -> repairDimension(ctx, ChangeActions.Action.RESET, true))))))
                .then(argument("npc", ResourceKeyArgument.key(NpcRegistry.NPC_REGISTRY))
                        .then(literal("respawn")
                                .executes(ctx -> repairNpc(ctx, true, false)))
                        .then(literal("reset")
                                .executes(ctx -> repairNpc(ctx, false, false))
                                .then(literal("--forget")
                                        .executes(ctx -> repairNpc(ctx, false, true))))));

        // The bare form and the players form share the same lambda with all=false; storyReset
        // tells them apart with hasArgument. Only the "all" literal passes all=true, which widens
        // the reset to every player.
        story.then(literal("reset")
                .executes(ctx -> storyReset(ctx, false, false))
                .then(literal("--forget")
                        .executes(ctx -> storyReset(ctx, false, true)))
                .then(literal("all")
                        .executes(ctx -> storyReset(ctx, true, false))
                        .then(literal("--forget")
                                .executes(ctx -> storyReset(ctx, true, true))))
                .then(argument("players", EntityArgument.players())
                        .executes(ctx -> storyReset(ctx, false, false))
                        .then(literal("--forget")
                                .executes(ctx -> storyReset(ctx, false, true)))));

        // Returned as a builder so register can attach it with then like the other branches.
        return story;
    }

    /**
     * {@code get}, {@code set} and {@code forget} under {@code world} or {@code player}.
     */
    private static void addMemoryOps(ArgumentBuilder<CommandSourceStack, ?> parent, boolean playerScope) {
        // The key is StringArgumentType.string(), so a key containing spaces has to be quoted.
        parent.then(literal("get")
                .then(argument("key", StringArgumentType.string())
                        .executes(ctx -> memoryGet(ctx, playerScope))));
        // The value is a greedy string taking the rest of the line, spaces included, and is then
        // read by parseValue into a boolean, integer or text.
        parent.then(literal("set")
                .then(argument("key", StringArgumentType.string())
                        .then(argument("value", StringArgumentType.greedyString())
                                .executes(ctx -> memorySet(ctx, playerScope)))));
        // These builders serve both the world scope and the player scope; the handlers read the
        // "player" argument only when playerScope is true.
        parent.then(literal("forget")
                .then(argument("key", StringArgumentType.string())
                        .executes(ctx -> memoryForget(ctx, playerScope))));
    }

    /**
     * {@code teleport <player> [hidden]}, {@code teleport home} and {@code teleport <pos>} behind {@code /wover
     * npc <npc> teleport}.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> teleportNode() {
        // The home form passes the source's player, which is null from the console. The player
        // form without hidden also passes ToPlayer, and the pos form builds an At target with no
        // dimension of its own; npcTeleport then picks the level for each case.
        return literal("teleport")
                .then(literal("home")
                        .executes(ctx -> npcTeleport(ctx, NpcTeleportTarget.ToHome.INSTANCE, false,
                                ctx.getSource().getPlayer())))
                .then(argument("player", EntityArgument.player())
                        .executes(ctx -> npcTeleport(ctx, NpcTeleportTarget.ToPlayer.INSTANCE, false,
                                EntityArgument.getPlayer(ctx, "player")))
                        .then(literal("hidden")
                                .executes(ctx -> npcTeleport(ctx, NpcTeleportTarget.ToPlayer.INSTANCE, true,
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> npcTeleport(ctx,
                                new NpcTeleportTarget.At(BlockPosArgument.getBlockPos(ctx, "pos"), Optional.empty()),
                                false, ctx.getSource().getPlayer())));
    }

    /**
     * Moves a character to a player, to its home or to a position.
     */
    private static int npcTeleport(CommandContext<CommandSourceStack> ctx, NpcTeleportTarget to, boolean hidden,
                                   @Nullable ServerPlayer player) throws CommandSyntaxException {
        // Fails with ERROR_NOT_AN_NPC before anything moves when the key is not a character key.
        final ResourceKey<NpcDefinition> key = npcKey(ctx);
        final MinecraftServer server = ctx.getSource().getServer();
        //to a player: the level of that player, not the one the command is given in
        final ServerLevel here = to instanceof NpcTeleportTarget.ToPlayer && player != null
                ? player.level()
                : ctx.getSource().getLevel();
        // On success the reported position is read back from the stored lastPos rather than from
        // the target, so it shows what the story recorded, or "?" when nothing was recorded.
        if (NpcTeleports.teleport(server, key, to, hidden, player, here)) {
            say(ctx, "Teleported " + key.identifier() + " (now at "
                    + StoryState.get(server).npc(key).lastPos()
                        .map(net.minecraft.core.Vec3i::toShortString)
                        .orElse("?") + ")");
            // Brigadier takes 1 as success and 0 as "nothing happened" for callers that store the
            // command result.
            return 1;
        }
        // The failure message lists every reason the teleport can be refused, since the boolean
        // result does not say which one applied.
        say(ctx, "Could not teleport " + key.identifier()
                + ": it is not alive, there is no standing (or hidden) spot, or it has no home");
        return 0;
    }

    /**
     * Teleports a player next to a character: to its body, else to its downed form, else to where it was last seen.
     */
    private static int tpToNpc(CommandContext<CommandSourceStack> ctx,
                               net.minecraft.server.level.ServerPlayer player) throws CommandSyntaxException {
        // The key is resolved here for messages and state; the body lookup below builds its own
        // NpcKey from the same argument.
        final ResourceKey<NpcDefinition> key = npcKey(ctx);
        final MinecraftServer server = ctx.getSource().getServer();
        // Level and position start as null and stay null when none of the three sources below
        // applies, which ends in the refusal further down.
        net.minecraft.server.level.ServerLevel level = null;
        net.minecraft.world.phys.Vec3 at = null;
        //the body, where there is one
        final java.util.Optional<StoryNpc> body = npcKeyOf(ctx).entity(server);
        // A living body wins: its own level and exact position are used.
        if (body.isPresent()) {
            level = (net.minecraft.server.level.ServerLevel) body.get().level();
            at = body.get().position();
        } else {
            //otherwise the downed form or the last known spot
            final NpcState state = StoryState.get(server).npc(key);
            // Without a body, the downed form is used next; its stored block position is turned
            // into the bottom center of that block.
            if (state.form().isPresent()) {
                // getLevel yields null for a dimension the server does not have, which also ends
                // in the refusal below.
                level = server.getLevel(state.form().get().dimension());
                at = net.minecraft.world.phys.Vec3.atBottomCenterOf(state.form().get().pos());
            } else if (state.lastDimension().isPresent() && state.lastPos().isPresent()) {
                level = server.getLevel(state.lastDimension().get());
                at = net.minecraft.world.phys.Vec3.atBottomCenterOf(state.lastPos().get());
            }
        }
        // Reached when no body, no form and no complete last spot exist, or when their dimension
        // is not loaded.
        if (level == null || at == null) {
            say(ctx, "Cannot teleport to " + key.identifier() + ": it was never in the world");
            return 0;
        }

        //not on the character's own block, but a few steps to the side, on a block the player can stand on
        final net.minecraft.world.phys.Vec3 stand = standNear(level, at);
        // The player is turned to look from the chosen spot at the character.
        final float yaw;
        // dx and dz run from the standing spot to the character, so they point in the direction
        // the player should face.
        final double dx = at.x - stand.x;
        final double dz = at.z - stand.z;
        // Both differences are exactly zero when standNear found no spot and fell back to the
        // character's own position.
        if (dx == 0 && dz == 0) {
            //right on top of it: keep the way of looking
            yaw = player.getYRot();
        } else {
            //facing the character (yaw 0 looks south, clockwise, Minecraft-style); pitch straight ahead
            yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        }
        // The transition may cross dimensions, since level can differ from the player's; velocity
        // is zeroed and pitch set level.
        player.teleport(new net.minecraft.world.level.portal.TeleportTransition(level, stand,
                net.minecraft.world.phys.Vec3.ZERO, yaw, 0.0F,
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        // The message reports the block containing the character's position, not the spot the
        // player landed on.
        say(ctx, "Teleported " + player.getPlainTextName() + " to " + key.identifier() + " at "
                + net.minecraft.core.BlockPos.containing(at).toShortString() + " in " + level.dimension().identifier());
        return 1;
    }

    /**
     * A standing spot for {@code /wover tp}: two to three blocks around {@code at}, from two blocks above down to
     * three below its level; {@code at} itself when there is none.
     */
    private static net.minecraft.world.phys.Vec3 standNear(net.minecraft.server.level.ServerLevel level,
                                                           net.minecraft.world.phys.Vec3 at) {
        // All heights are counted from the block the character stands in.
        final int baseY = net.minecraft.util.Mth.floor(at.y);
        // The ring of radius two is tried completely before radius three, so the nearest free spot
        // found first wins.
        for (int radius = 2; radius <= 3; radius++) {
            // Eight directions 45 degrees apart, starting east (positive x) and turning toward
            // positive z. Example: at=(10.3, 64, 20.7), radius 2, i=0 gives x=floor(12.3)+0.5=12.5
            // and z=floor(20.7)+0.5=20.5.
            for (int i = 0; i < 8; i++) {
                final double angle = i * Math.PI / 4.0;
                // Each candidate is snapped to the center of its block so the standing box lines
                // up with the block grid.
                final double x = net.minecraft.util.Mth.floor(at.x + Math.cos(angle) * radius) + 0.5;
                final double z = net.minecraft.util.Mth.floor(at.z + Math.sin(angle) * radius) + 0.5;
                //from two above down to three below the character's level
                for (int y = baseY + 2; y >= baseY - 3; y--) {
                    // feet is the block the player would stand in; floor is the block under it.
                    final net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(x, y, z);
                    final net.minecraft.core.BlockPos floor = feet.below();
                    // A block with an empty collision shape, such as air, cannot carry the player,
                    // so the next lower height is tried.
                    if (level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()) {
                        //nothing to stand on at this level
                        continue;
                    }
                    // A fluid at the feet gives up the whole column; lower heights of it are not
                    // tried.
                    if (!level.getFluidState(feet).isEmpty()) {
                        //in the water
                        break;
                    }
                    // Checks the 0.6 by 1.8 box a player occupies, centered on the candidate, for
                    // collisions.
                    if (level.noCollision(new net.minecraft.world.phys.AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8,
                            z + 0.3))) {
                        // The first free spot found is used; y is the whole height of the feet
                        // block.
                        return new net.minecraft.world.phys.Vec3(x, y, z);
                    }
                    //blocked: the lower spots of this column are not tried
                    break;
                }
            }
        }
        //no free spot around: stand at the character's own spot
        return at;
    }

    /**
     * {@code visibility} shows the value, one literal per enum value sets it, {@code reset} drops what the story set.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> visibilityNode() {
        // The bare node reports the current value through visibilityGet.
        final LiteralArgumentBuilder<CommandSourceStack> node = literal("visibility")
                .executes(StoryCommands::visibilityGet);
        // One literal per enum constant, lowercased, so a new NpcVisibility constant gets its own
        // subcommand without further code; each lambda captures its own loop value.
        for (final NpcVisibility value : NpcVisibility.values()) {
            node.then(literal(value.name().toLowerCase(java.util.Locale.ROOT))
                    .executes(ctx -> visibilitySet(ctx, Optional.of(value))));
        }
        // reset passes Optional.empty(), which NpcVisibilities.set receives as "drop the value the
        // story set".
        return node.then(literal("reset")
                .executes(ctx -> visibilitySet(ctx, Optional.empty())));
    }

    /**
     * Read only; returns 1 whenever the key resolves.
     */
    private static int visibilityGet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ResourceKey<NpcDefinition> key = npcKey(ctx);
        say(ctx, key.identifier() + " visibility: "
                + visibilityLine(ctx.getSource().getServer(), key));
        return 1;
    }

    /**
     * Writes first and then builds the message from visibilityLine, so the reply shows the value
     * now in effect.
     */
    private static int visibilitySet(CommandContext<CommandSourceStack> ctx, Optional<NpcVisibility> value)
            throws CommandSyntaxException {
        final ResourceKey<NpcDefinition> key = npcKey(ctx);
        NpcVisibilities.set(ctx.getSource().getServer(), key, value);
        say(ctx, key.identifier() + " visibility: "
                + visibilityLine(ctx.getSource().getServer(), key));
        return 1;
    }

    /**
     * What applies and whether the story set it over the definition.
     */
    private static String visibilityLine(MinecraftServer server, ResourceKey<NpcDefinition> key) {
        // The value in effect comes from NpcVisibilities; whether the story overrides it comes
        // from the stored state.
        final NpcVisibility current = NpcVisibilities.current(server, key);
        final boolean set = StoryState.get(server).npc(key).visibility().isPresent();
        final String name = current.name().toLowerCase(java.util.Locale.ROOT);
        // Without a stored override the definition's value applies, so there is nothing to compare
        // against.
        if (!set) {
            return name + " (as defined)";
        }
        // getValue yields null when no definition for the key is loaded, which is shown in place
        // of the defined value.
        final de.seltavel.wover.story.api.NpcDefinition definition = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getValue(key);
        return name + " (set by the story, defined: " + (definition == null
                ? "no definition loaded" : definition
                .visibility().name().toLowerCase(java.util.Locale.ROOT)) + ")";
    }

    /**
     * {@code memory world ...} and {@code memory player <player> ...}.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> memoryNode() {
        // The world scope gets the three operations directly under "world".
        final LiteralArgumentBuilder<CommandSourceStack> world = literal("world");
        addMemoryOps(world, false);
        // The player argument must be named "player", since the memory handlers read it by that
        // name when playerScope is true.
        final RequiredArgumentBuilder<CommandSourceStack, ?> playerArg = argument
                ("player", EntityArgument.player());
        addMemoryOps(playerArg, true);
        return literal("memory")
                .then(world)
                .then(literal("player")
                        .then(playerArg));
    }

    /**
     * Lists each gift rule, and for a player source also whether each is available now; the number
     * of available rules is returned.
     */
    private static int giftsList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ResourceKey<NpcDefinition> key = npcKey(ctx);
        final MinecraftServer server = ctx.getSource().getServer();
        // The extension lookup may yield null for an unknown key, hence ofNullable.
        final Optional<NpcDefinition> def = Optional.ofNullable(StoryExtensions.npcs(server.registryAccess()).get(key));
        // Returns 0 both for a character without definition and for one whose definition lists no
        // gifts.
        if (def.isEmpty() || def.get().gifts().isEmpty()) {
            say(ctx, key.identifier() + " gives no gifts");
            return 0;
        }
        final NpcState state = StoryState.get(server).npc(key);
        // Null for the console, in which case no statuses are computed and only the rules and
        // timing are listed.
        final ServerPlayer player = ctx.getSource().getPlayer();
        // Both the game time and the overworld clock time are handed to the timing description of
        // each rule.
        final long gameTime = server.overworld().getGameTime();
        final long dayTime = server.overworld().getOverworldClockTime();
        //the dice are rolled once, for this listing
        final List<Gifts.Status> statuses = player == null
                ? java.util.List.of()
                : Gifts.statuses(server, state, def.get(), player, server.overworld().getRandom());
        // The header tells whose availability is shown, since random rolls make the verdicts valid
        // for this listing only.
        say(ctx, key.identifier() + ": " + def.get().gifts().size() + " gift rule(s)"
                + (player == null ? ""
                : ", availability for " + player.getPlainTextName() + " (dice are rolled for this list)"));
        // Counts the rules available to the player; it stays 0 from the console and becomes the
        // command result.
        int available = 0;
        for (int r = 0; r < def.get().gifts().size(); r++) {
            final GiftRule rule = def.get().gifts().get(r);
            final StringBuilder line = new StringBuilder("  ")
                    .append(rule.id())
                    .append(": weight ").append(rule.weight())
                    .append(", needs relationship >= ").append(rule.requiredRelationship())
                    .append(" (").append(rule.minRelationship()).append(")");
            if (player != null) {
                // Statuses are read by index, one per rule in the order of the definition's gift
                // list.
                final Gifts.Status status = statuses.get(r);
                line.append(", ").append(rule.timing().describe(status.last(), gameTime, dayTime));
                // An available rule is counted and marked; otherwise every reason that applies is
                // collected below.
                if (status.available()) {
                    available++;
                    line.append(" -> AVAILABLE");
                } else {
                    final java.util.List<String> why = new java.util.ArrayList<>();
                    // A weight of zero or less is named as its own reason.
                    if (rule.weight() <= 0) {
                        why.add("weight 0");
                    }
                    if (!status.timingOk()) {
                        why.add("timing");
                    }
                    if (!status.stockOk()) {
                        why.add("out of stock");
                    }
                    // The message names both the player's current relationship and the value the
                    // rule requires.
                    if (status.relationshipBlocked()) {
                        why.add("relationship " + status.relationship()
                                + " is below " + rule.requiredRelationship());
                    }
                    // Conditions are named only when the status says they were asked.
                    if (status.asked() && !status.conditionsHold()) {
                        why.add("conditions");
                    }
                    line.append(" -> not available (").append(String.join(", ", why)).append(")");
                }
            } else {
                // Without a player there is no last gift time, so the timing is described with an
                // empty time.
                line.append(", ").append(rule.timing().describe(OptionalLong.empty(), gameTime, dayTime));
            }
            say(ctx, line.toString());
            // Each item of the rule is listed with its index, reward, weight and remaining stock.
            for (int i = 0; i < rule.items().size(); i++) {
                final GiftRule.Entry e = rule.items().get(i);
                // An empty result means the item has no stock limit; otherwise it reads like "2 of
                // 5 left".
                final OptionalInt left = Gifts.remaining(state, rule, i);
                say(ctx, "    [" + i + "] " + giftReward(e.reward())
                        + ", weight " + e.weight()
                        + (left.isEmpty() ? ", endless" : ", " + left.getAsInt() + " of " + e.amount() + " left"));
            }
            // A rule without items gives nothing but its speech bubble.
            if (rule.items().isEmpty()) {
                say(ctx, "    (only a bubble)");
            }
        }
        // From the console this is always 0, since no status is computed there.
        return available;
    }

    /**
     * The switch has no default, so a new kind of Reward must get its own case here before the
     * code compiles again.
     */
    private static String giftReward(GiftRule.Reward reward) {
        return switch (reward) {
            case GiftRule.ItemReward r ->
                    "item " + r.item().item().getRegisteredName() + " x" + r.item().count();
            case GiftRule.LootReward r ->
                    "loot table " + r.table().identifier();
            // Example: min=max=5 gives "xp +5"; min=-2, max=3 gives "xp -2..+3"; with
            // perRelationship 0.5 it adds " + relationship x 0.5".
            case GiftRule.XpReward r -> "xp "
                    + (r.min() == r.max()
                    ? signed(r.min())
                    : signed(r.min()) + ".." + signed(r.max()))
                    + (r.perRelationship() != 0f ? " + relationship x " + r.perRelationship() : "");
        };
    }

    /**
     * Only positive numbers get a plus sign; zero stays "0" and negatives keep their own minus.
     */
    private static String signed(int n) {
        return (n > 0 ? "+" : "") + n;
    }

    /**
     * Clears gift memories for one player or, without a player, for all players together with the
     * stock; returns the number forgotten.
     */
    private static int giftsReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final NpcState state = state(ctx);
        // Finds out whether the "player" node was on the parsed path by scanning the node names.
        final boolean one = ctx.getNodes().stream().anyMatch(n -> "player".equals(n.getNode().getName()));
        final ServerPlayer player = one
                ? EntityArgument.getPlayer(ctx, "player")
                : null;
        // An empty UUID asks Gifts.reset to clear everyone, as the message says.
        final int count = Gifts.reset(state, Optional.ofNullable(player)
                .map(net.minecraft.world.entity.Entity::getUUID));
        say(ctx, "Forgot " + count + " gift memories of " + npcKey(ctx).identifier()
                + (player == null ? " (all players and the stock)" : " for " + player.getPlainTextName()));
        return count;
    }

    /**
     * Lists each trade rule and its offers; for a player source also which rule applies and which
     * offers that player would see.
     */
    private static int tradesList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ResourceKey<NpcDefinition> key = npcKey(ctx);
        final MinecraftServer server = ctx.getSource().getServer();
        // The extension lookup may yield null for an unknown key, hence ofNullable.
        final Optional<NpcDefinition> def = Optional.ofNullable(StoryExtensions.npcs(server.registryAccess()).get(key));
        if (def.isEmpty() || def.get().trades().isEmpty()) {
            say(ctx, key.identifier() + " does not trade");
            return 0;
        }
        final ServerPlayer player = ctx.getSource().getPlayer();
        // 0 for the console, and also for a player the character holds no relationship value for.
        final int relationship = player == null ? 0
                : StoryState.get(server).npc(key).relationship(player.getUUID()).orElse(0);
        final NpcDefinition.TradeOptions options = def.get().tradeOptions();
        // Trading.select picks the rule whose conditions hold for this player; nothing is chosen
        // from the console.
        final Optional<NpcDefinition.TradeRule> chosen = player == null
                ? Optional.empty()
                : Trading.select(def.get().trades(), c -> StoryDialogs.holds(c, player));

        // The discount shown at the end is the one the options give at this player's relationship.
        say(ctx, key.identifier() + ": " + def.get().trades().size() + " trade rule(s), opens when idle: "
                + options.openWhenIdle()
                + (options.discount().isEmpty() ? "" : ", discount " + options.discount())
                + (player == null ? "" : ", seen by " + player.getPlainTextName()
                + ", relationship " + relationship
                + ", discount " + options.discountAt(relationship)));

        //an inline rule has no table, so its offers use player stock
        int shown = 0;
        for (int r = 0; r < def.get().trades().size(); r++) {
            final NpcDefinition.TradeRule rule = def.get().trades().get(r);
            // An inline rule has no table of its own, so its key is made from the character key
            // and the rule's index r.
            final net.minecraft.resources.ResourceKey<TradeTable> tableKey = rule.inline()
                    ? Trading.inlineKey(key, r) : rule.table();
            final java.util.List<TradeTable.Offer> offers;
            // Stays PLAYER for inline rules; a table rule takes the stock of its table.
            TradeTable.Stock tableStock = TradeTable.Stock.PLAYER;
            if (rule.inline()) {
                offers = rule.offers();
            } else {
                final java.util.Optional<TradeTable> table = java.util.Optional.ofNullable(
                        ExtensionViews.of(server.registryAccess()).tables().get(rule.table()));
                // A rule naming a table that is not loaded is reported and skipped, and its offers
                // are not counted.
                if (table.isEmpty()) {
                    say(ctx, "  rule " + r + ": table " + rule.table().identifier() + " does not exist");
                    continue;
                }
                offers = table.get().offers();
                tableStock = table.get().stock();
            }
            // Compared by identity, so only the exact rule instance select returned is marked as
            // applying.
            final boolean applies = chosen.isPresent() && chosen.get() == rule;
            say(ctx, "  rule " + r + ": "
                    + (rule.inline() ? "inline offers" : "table " + rule.table().identifier())
                    + ", " + rule.when().size() + " condition(s)"
                    + (player == null ? "" : applies ? " -> APPLIES" : " -> not chosen"));

            // Each offer is listed by its index, which is also the index Trading.uses counts by.
            for (int i = 0; i < offers.size(); i++) {
                final TradeTable.Offer offer = offers.get(i);
                // An offer may carry its own stock scope; stockIn falls back to the rule's
                // default.
                final TradeTable.Stock scope = offer.stockIn(tableStock);
                final StringBuilder line = new StringBuilder("    [").append(i).append("] ")
                        .append(costText(offer.cost()))
                        .append(offer.costB().map(b -> " + " + costText(b)).orElse(""))
                        .append(" -> ")
                        .append(offer.result().item().builtInRegistryHolder().getRegisteredName())
                        .append(" x").append(offer.result().count());
                // A limited offer shows its maximum uses; an offer without limit is endless.
                line.append(offer.limited() ? ", max " + offer.maxUses() + " uses" : ", endless");
                line.append(", ").append(scope.name().toLowerCase(java.util.Locale.ROOT)).append(" stock");
                // Zero means no restock, a number a restock after that many ticks, such as ",
                // restock 2400t", and no value a restock at dawn.
                line.append(offer.restock()
                        .map(t -> t == 0 ? ", no restock" : ", restock " + t + "t")
                        .orElse(", restock at dawn"));
                if (offer.minRelationship().isPresent()) {
                    line.append(", needs relationship >= ").append(offer.requiredRelationship());
                }
                if (!offer.condition().isEmpty()) {
                    line.append(", ").append(offer.condition().size()).append(" condition(s)");
                }
                // Uses are looked up only for limited offers and only when there is a player to
                // count them for.
                if (player != null && offer.limited()) {
                    line.append(", used ")
                            .append(Trading.uses(server, key, tableKey, tableStock, i, offer, player.getUUID()))
                            .append("x");
                }
                // Visibility is judged only for the rule that applies; relationship is checked
                // before conditions, so an offer failing both reports relationship.
                if (player != null && applies) {
                    if (!offer.allowsRelationship(relationship)) {
                        line.append(" -> hidden (relationship)");
                    } else if (!StoryDialogs.holds(offer.condition(), player)) {
                        line.append(" -> hidden (conditions)");
                    } else {
                        shown++;
                        line.append(" -> shown");
                    }
                }
                say(ctx, line.toString());
            }
        }
        // From the console the number of trade rules is returned; for a player, the number of
        // offers they would see.
        return player == null ? def.get().trades().size() : shown;
    }

    /**
     * Shown as registered item name and count, for example "minecraft:emerald x3".
     */
    private static String costText(TradeTable.Cost cost) {
        return cost.item().builtInRegistryHolder().getRegisteredName()
                + " x" + cost.count();
    }

    /**
     * Returns the number of use records forgotten across the character's offers.
     */
    private static int tradesRestock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final int count = Trading.restockAll(ctx.getSource().getServer(), npcKey(ctx));
        say(ctx, "Restocked " + npcKey(ctx).identifier() + " (" + count + " records forgotten)");
        return count;
    }

    /**
     * Opens the trade screen for the named player; only the OPENED result counts as success.
     */
    private static int tradesOpen(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final Trading.Result result = Trading.open(player, npcKey(ctx));
        say(ctx, "Opening the trades of " + npcKey(ctx).identifier()
                + " for " + player.getPlainTextName()
                + ": " + result.name().toLowerCase(java.util.Locale.ROOT));
        return result == Trading.Result.OPENED ? 1 : 0;
    }

    /**
     * Checks the home of a character; the result is the ordinal of the outcome, so the first
     * outcome constant also yields 0.
     */
    private static int homeCheckNpc(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final Identifier npc = npcKey(ctx).identifier();
        final de.seltavel.wover.story.api.HomeCheck check = de.seltavel.wover.story.impl.home.HomeRooms
                .check(ctx.getSource().getServer(), npc, Optional.empty());
        reportHome(ctx, npc, check);
        return check.placed() ? check.outcome().ordinal() : 0;
    }

    /**
     * Measures the room at any position in the source's level without home rules; the volume
     * becomes the command result.
     */
    private static int homeCheckPos(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        final de.seltavel.wover.story.api.HomeCheck check = de.seltavel.wover.story.impl.home.HomeRooms
                .measure(ctx.getSource().getLevel(), pos, de.seltavel.wover.story.api.HomeRules.NONE);
        reportHome(ctx, null, check);
        return check.volume();
    }

    /**
     * With a null character only the measured room is reported; the outcome lines need a
     * character.
     */
    private static void reportHome(CommandContext<CommandSourceStack> ctx, @Nullable Identifier npc,
                                   de.seltavel.wover.story.api.HomeCheck check) {
        // Nothing else is reported without a placed home item.
        if (!check.placed()) {
            say(ctx, "No home item placed" + (npc == null ? "" : " for " + npc));
            return;
        }
        // "reaches the sky" is shown in preference to "too big" when both flags are set.
        say(ctx, "enclosed: " + check.enclosed()
                + (check.sky() ? " (reaches the sky)" : check.capped() ? " (too big)" : ""));
        say(ctx, "doors: " + check.doors() + ", volume: " + check.volume() + ", beauty: " + check.beauty());
        // One indented line per part of the room, as HomeReports formats it.
        for (final String line : de.seltavel.wover.story.impl.home.HomeReports.partLines(check)) {
            say(ctx, "  " + line);
        }
        if (npc != null) {
            say(ctx, "outcome: " + check.outcome().getSerializedName()
                    + (check.problems().isEmpty() ? "" : " " + check.problems()));
            // The summary line from HomeReports goes out as its own component after the plain
            // lines.
            ctx.getSource().sendSuccess(() -> de.seltavel.wover.story.impl.home.HomeReports.line(npc, check),
                    false);
        }
    }

    /**
     * Used wherever the argument "npc" exists: the character subtree, tp, shrine and repair.
     */
    private static ResourceKey<NpcDefinition> npcKey(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        return ResourceKeyArgument.getRegistryKey(ctx, "npc", NpcRegistry.NPC_REGISTRY, ERROR_NOT_AN_NPC);
    }

    /**
     * Resolves the key again on each call, so handlers calling it and npcKey both parse the same
     * argument.
     */
    private static NpcState state(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return StoryState.get(ctx.getSource().getServer()).npc(npcKey(ctx));
    }

    /**
     * broadcast is false, so the reply goes to the source alone and is not echoed to other
     * operators.
     */
    private static void say(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal(message), false);
    }

    /**
     * Reads {@code true}, {@code false}, an integer or a text in quotes - everything else is a text.
     */
    public static MemoryValue parseValue(String text) {
        // Surrounding whitespace is dropped first. Examples: "true" gives a boolean, "-7" the
        // integer -7, "3.5" the text "3.5", "\"42\"" the text 42.
        final String t = text.strip();
        // Quotes are checked before anything else, so a quoted true or number stays text; the
        // length check keeps a lone quote from being stripped.
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            return MemoryValue.of(t.substring(1, t.length() - 1));
        }
        // The match is exact and case sensitive, so "True" is stored as text.
        if (t.equals("true")) {
            return MemoryValue.of(true);
        }
        if (t.equals("false")) {
            return MemoryValue.of(false);
        }
        // parseInt accepts a leading sign, so "+5" becomes 5; a number beyond the int range fails
        // and is kept as text.
        try {
            return MemoryValue.of(Integer.parseInt(t));
        } catch (final NumberFormatException ignored) {
            //not an integer: stored as text
        }
        return MemoryValue.of(t);
    }

    /**
     * The structure, home, bed, sleep and movement lines of the info of a character ({@code /wover npc <npc> info}).
     *
     * @param server The server the character lives on.
     * @param key    The character.
     * @param state  Its state.
     * @param lines  The lines to append to.
     */
    public static void addHomeLines(MinecraftServer server, ResourceKey<NpcDefinition> key, NpcState state,
                                    List<String> lines) {
        // Empty when no definition is loaded; the lines below then fall back to defaults or omit
        // what needs it.
        final Optional<NpcDefinition> def = Optional.ofNullable(server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getValue(key));
        // The body is looked up through a fresh NpcKey built from the identifier.
        final Optional<StoryNpc> body = de.seltavel.wover.story.api.NpcKeys.npc(key.identifier())
                .entity(server);
        final Optional<NpcState.Home> home = state.home();

        // The structure lines come first, ahead of the home lines.
        for (final String line : StructurePlacements.describe(def, state)) {
            lines.add(line);
        }
        // A nomad gets a short section: sleeping, activity and movement, then returns before the
        // home, radius, bed and bed-search lines.
        if (def.isPresent() && def.get().isNomad()) {
            lines.add("  home: none (nomad: no fixed home, no bed)");
            lines.add("  sleeping: " + body.map(b -> b.isSleeping() ? "yes" : "no").orElse("no body"));
            body.ifPresent(b -> lines.add("  activity: " + b.activity()));
            addMovementLines(def, body, lines);
            return;
        }

        // Without a stored home the body has not spawned yet.
        if (home.isEmpty()) {
            lines.add("  home: none yet (set when the body spawns)");
        } else {
            final NpcState.Home h = home.get();
            // Same dimension gives the straight distance from the body's block to the home, one
            // decimal; example: body at 3,64,4 and home at 0,64,0 give distSqr 25 and "body 5.0
            // blocks away".
            String away = "no body in the world";
            if (body.isPresent()) {
                away = body.get().level().dimension().equals(h.dimension())
                        ? String.format(Locale.ROOT, "body %.1f blocks away",
                        Math.sqrt(body.get().blockPosition().distSqr(h.pos())))
                        : "body is in " + body.get().level().dimension().identifier();
            }
            lines.add("  home: " + h.dimension().identifier() + " "
                    + h.pos().toShortString() + " (" + away + ")");
        }

        // An extra line about a structure home, when StructureHomes has one.
        StructureHomes.describe(def, state).ifPresent(lines::add);

        // Falls back to 16 blocks without a definition; the stroll interval is shown only with
        // one.
        final int radius = def.map(NpcLifecycle::homeRadius).orElse(16);
        lines.add("  home radius: " + radius + " blocks"
                + def.map(d -> ", strolls every ~" + d.strollInterval() + " ticks").orElse(""));

        // A known bed is shown by position; otherwise the reason there is none is worked out.
        if (state.bed().isPresent()) {
            lines.add("  bed: " + state.bed().get().toShortString());
        } else {
            //why there is none
            String why = "no home";
            // The reason is asked only when there is a home; a home in a dimension the server does
            // not have cannot be searched.
            if (home.isPresent()) {
                final net.minecraft.server.level.ServerLevel level =
                        server.getLevel(home.get().dimension());
                why = level == null
                        ? "the dimension of the home is not loaded"
                        : HomeLogic.noBedReason(level,
                        key.identifier(),
                        def, home.get().pos());
            }
            lines.add("  bed: none (" + why + ")");
        }
        // Shown for every character, with "no body" when none is in the world.
        lines.add("  sleeping: " + body.map(b -> b.isSleeping() ? "yes" : "no").orElse("no body"));
        // A body without a bed that settles down near its home is marked as such.
        body.ifPresent(b -> lines.add("  activity: " + b.activity()
                + (b.isSettlingDown() ? " (no bed: settling down near home)" : "")));
        addMovementLines(def, body, lines);
        //the search for a bed - only of interest as long as there is none
        if (state.bed().isEmpty() && def.isPresent() && def.get().sleepsAtHome()) {
            // With seek switched off in the definition, no search state is shown.
            if (!def.get().home().seek()) {
                lines.add("  seeking a bed: no (home.seek is false)");
            } else {
                // A seeking body shows failures, explored places, search radius and any target,
                // marked as a bed when it is one; a paused body rests; otherwise the failures so
                // far.
                lines.add("  seeking a bed: " + body.map(b -> b.isSeeking()
                        ? "yes, " + b.seekFailures() + " failed searches, "
                        + b.explorations() + " place(s) explored, up to " + def.get().home().seekRadius()
                        + " blocks from home"
                        + b.seekTarget()
                            .map(t -> ", heading to " + (b.seekTargetIsBed() ? "a bed at " : "")
                                    + t.toShortString())
                            .orElse("")
                        : b.seekPaused()
                                ? "resting after exploring in vain"
                                : "not yet (" + b.seekFailures()
                                        + " of 6 failed searches near home)")
                    .orElse("no body"));
            }
        }
    }

    /**
     * How a character moves when it is stuck, as its definition says, and its last teleport.
     */
    private static void addMovementLines(Optional<NpcDefinition> def, Optional<StoryNpc> body,
                                         List<String> lines) {
        // Travel.movementOf takes the definition as an Optional and supplies the movement for an
        // empty one as well.
        final de.seltavel.wover.story.api.NpcDefinition.Movement m =
                Travel.movementOf(def);
        // The stuck-teleport settings appear only when the character may teleport.
        lines.add("  movement: " + (m.teleportWhenStuck()
                ? "teleports when stuck (unseen wait " + m.unseenWait()
                + " ticks, beyond " + m.minDistance() + " blocks)"
                : "never teleports when stuck"));
        // The last teleport can only be read from a body.
        body.ifPresent(b -> lines.add("  last teleport: "
                + b.lastTeleport().orElse("none")));
    }

    /**
     * Gathers every line first and sends them as one multi-line message; always returns 1 once the
     * key resolves.
     */
    private static int npcInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ResourceKey<NpcDefinition> key = npcKey(ctx);
        final NpcState state = StoryState.get(ctx.getSource().getServer()).npc(key);
        // An unknown key is still listed, marked as having no definition loaded.
        final boolean defined = ctx.getSource().registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .containsKey(key);

        final List<String> lines = new ArrayList<>();
        lines.add(key.identifier() + (defined ? "" : " (no definition loaded)"));
        // The title is a translation key, shown resolved with getString and then raw in
        // parentheses.
        ctx.getSource().registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(key)
                .flatMap(NpcDefinition::title)
                .ifPresent(t -> lines.add("  title: " + Component.translatable(t)
                        .getString() + " (" + t + ")"));
        // The status name is lowercased, with a mark when the character is travelling.
        lines.add("  status: " + state.status().name().toLowerCase(Locale.ROOT)
                + (state.isTravelling() ? " (travelling)" : ""));
        // The visit lines get the definition when one is loaded and the current overworld game
        // time.
        lines.addAll(Visits.infoLines(ctx.getSource().getServer(), Optional.ofNullable(ctx.getSource().getServer()
                .registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getValue(key)), state, ctx.getSource().getServer().overworld().getGameTime()));
        // The stored entity UUID, or "-" when none is stored.
        lines.add("  entity: " + state.entity().map(UUID::toString).orElse("-"));

        //when it was spawned and revived
        final long gameTime = ctx.getSource().getServer().overworld().getGameTime();
        // Example: spawned at tick 1000 with game time 25000 reads "spawned: 1000 (24000 ticks
        // ago)".
        if (state.spawnedAt().isPresent()) {
            lines.add("  spawned: " + state.spawnedAt().getAsLong()
                    + " (" + (gameTime - state.spawnedAt().getAsLong()) + " ticks ago)");
        } else if (state.status() != NpcStatus.UNSPAWNED) {
            // A character that left UNSPAWNED without a recorded time is shown as spawned long
            // ago.
            lines.add("  spawned: before the time was recorded (counts as long ago)");
        }
        // The revive time follows the same pattern as the spawn time.
        if (state.revivedAt().isPresent()) {
            lines.add("  revived: " + state.revivedAt().getAsLong()
                    + " (" + (gameTime - state.revivedAt().getAsLong()) + " ticks ago)");
        }

        // Same text as the visibility command prints.
        lines.add("  visibility: " + visibilityLine(ctx.getSource().getServer(), key));

        // A conversation line only when Conversations has one.
        Conversations.infoLine(ctx.getSource().getServer(), key.identifier()).ifPresent(lines::add);

        // Shown only when both dimension and position are known.
        if (state.lastDimension().isPresent() && state.lastPos().isPresent()) {
            lines.add("  last seen: " + state.lastDimension().get().identifier()
                    + " " + state.lastPos().get().toShortString());
        }

        //home, bed, sleep and movement
        addHomeLines(ctx.getSource().getServer(), key, state, lines);

        //the downed form and its generation
        if (state.status() == NpcStatus.DOWNED || state.form().isPresent() || state.generation() > 0) {
            // Shown while downed, while a form exists, or once the generation has grown past zero;
            // the form's entity id is added when known.
            lines.add("  form generation: " + state.generation()
                    + state.form()
                        .map(f -> ", at " + f.dimension().identifier() + " "
                                + f.pos().toShortString()
                                + f.entity().map(entityId -> " (entity " + entityId + ")").orElse(""))
                        .orElse(", not in the world"));
        }

        // The death record is labeled "downed" or "died" by the current status, not by the record.
        state.death().ifPresent(d -> lines.add("  " + (state.status() == NpcStatus.DOWNED ? "downed" : "died")
                + ": tick " + d.time() + " in " + d.dimension().identifier()
                + " " + d.pos().toShortString()
                + (d.cause().isEmpty() ? "" : " (" + d.cause() + ")")));

        // The count of players who have met the character.
        lines.add("  met by " + state.metCount() + " player(s)");

        // Offline players appear by UUID, as playerName yields.
        for (final Map.Entry<UUID, Integer> e : state.relationships().entrySet()) {
            lines.add("  relationship " + playerName(ctx, e.getKey()) + ": " + e.getValue());
        }
        //relationship to other characters
        for (final Map.Entry<Identifier, Integer> e : state.npcRelationships().entrySet()) {
            // Relationships to other characters are keyed by their identifier.
            lines.add("  relationship to " + e.getKey() + ": " + e.getValue());
        }
        //the changes behind each player relationship, newest last, with their reason
        for (final UUID player : state.relationships().keySet()) {
            // Players with an empty history are skipped.
            final java.util.List<NpcState.RelationshipChange> history = state.relationshipHistory(player);
            if (history.isEmpty()) {
                continue;
            }
            final java.util.List<String> changes = new java.util.ArrayList<>();
            for (final NpcState.RelationshipChange c : history) {
                // Each change reads like "+5 reason @1200"; negative changes keep their own minus
                // and the reason is left out when absent.
                changes.add((c.delta() > 0 ? "+" : "") + c.delta()
                        + c.reason().map(r -> " " + r.getString()).orElse("")
                        + " @" + c.time());
            }
            lines.add("  changes of " + playerName(ctx, player) + " (newest last): "
                    + String.join(", ", changes));
        }

        // The bond time comes from the world memory key "bonded_at", which uses no player.
        Bonds.bondedPlayer(state).ifPresent(p -> lines.add("  bonded to "
                + playerName(ctx, p)
                + state.memory(MemoryScope.WORLD, null, "bonded_at")
                        .map(t -> " since tick " + t.display())
                        .orElse("")));

        // The expiry of each hurt permit is compared with this game time.
        final long now = ctx.getSource().getServer().overworld().getGameTime();
        for (final Map.Entry<UUID, java.util.OptionalLong> e : state.allowedHurt().entrySet()) {
            // A permit whose expiry tick is at or before now is still listed, marked as over;
            // example: until 5000 at now 5000 reads "(over)".
            final boolean over = e.getValue().isPresent() && e.getValue().getAsLong() <= now;
            lines.add("  may hurt it: " + playerName(ctx, e.getKey())
                    + (e.getValue().isPresent()
                    ? " until tick " + e.getValue().getAsLong()
                    + (over ? " (over)" : "")
                    : " until revoked"));
        }

        // Each world memory shows its value, the quest that set it when one is known, and where it
        // came from.
        for (final Map.Entry<String, MemoryValue> e : state.worldMemory().entrySet()) {
            lines.add("  memory (world) " + e.getKey() + " = " + e.getValue()
                    .display()
                    + state.memoryCause(MemoryScope.WORLD, null, e.getKey())
                    .map(cause -> " (quest " + cause + ")")
                    .orElse("")
                    + provenanceText(state, MemoryScope.WORLD, null, e.getKey()));
        }
        // Player memories are listed per remembered player, in the same form as world memories.
        for (final UUID player : state.rememberedPlayers()) {
            for (final Map.Entry<String, MemoryValue> e : state.playerMemory(player).entrySet()) {
                lines.add("  memory (" + playerName(ctx, player) + ") " + e.getKey() + " = "
                        + e.getValue().display()
                        + state.memoryCause(MemoryScope.PLAYER, player, e.getKey())
                        .map(cause -> " (quest " + cause + ")")
                        .orElse("")
                        + provenanceText(state, MemoryScope.PLAYER, player, e.getKey()));
            }
        }
        // Pending spawns show the tick they are due at.
        for (final Map.Entry<UUID, Long> e : state.pendingDelays().entrySet()) {
            lines.add("  spawn pending for " + playerName(ctx, e.getKey()) + " at tick " + e.getValue());
        }

        // One message with newlines, so the reply arrives as a single block.
        say(ctx, String.join("\n", lines));
        return 1;
    }

    /**
     * Where a remembered value came from: heard second-hand, shared, or nothing to add for its own memories.
     */
    private static String provenanceText(NpcState state, MemoryScope scope, @Nullable UUID player, String key) {
        // A second-hand value wins over a shared one; for a second-hand value this code calls
        // heardFrom().get(), which needs heardFrom to be present.
        return state.memoryProvenance(scope, player, key)
                .map(p -> (p.isSecondHand()
                        ? " [second-hand: heard from " + p.heardFrom()
                                .get() + " at tick " + p.receivedAt() + ", origin "
                                + p.origin().map(Identifier::toString).orElse("?")
                                + ", changed at tick " + p.changedAt() + "]"
                        : p.shared()
                                ? " [shared, changed at tick " + p.changedAt() + "]"
                                : ""))
                .orElse("");
    }

    /**
     * Offline players cannot be looked up in the player list and are shown by UUID.
     */
    private static String playerName(CommandContext<CommandSourceStack> ctx, UUID id) {
        final ServerPlayer online = ctx.getSource().getServer()
                .getPlayerList()
                .getPlayer(id);
        return online != null ? online.getPlainTextName() : id.toString();
    }

    /**
     * Wraps the resolved key in NpcKeyImpl so handlers can use state, entity, kill, say and get on
     * it.
     */
    private static NpcKey npcKeyOf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return new NpcKeyImpl(npcKey(ctx));
    }

    /**
     * Without a flag the spawn follows the definition.
     */
    private static int npcSpawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return npcSpawn(ctx, NpcLifecycle.SpawnMode.BY_DEFINITION);
    }

    /**
     * Spawns only an unspawned character, at the given position or at the source's block. Example:
     * a source at 10.7, 64.0, -3.2 spawns at 10, 64, -4.
     */
    private static int npcSpawn(CommandContext<CommandSourceStack> ctx, NpcLifecycle.SpawnMode mode)
            throws CommandSyntaxException {
        final NpcKey npc = npcKeyOf(ctx);
        final NpcState state = npc.state(ctx.getSource().getServer());
        final CommandSourceStack source = ctx.getSource();
        final BlockPos pos = hasArgument(ctx, "pos")
                ? BlockPosArgument.getBlockPos(ctx, "pos")
                : BlockPos.containing(source.getPosition());

        // Any other status is refused, and the message points to the reset command.
        if (state.status() != NpcStatus.UNSPAWNED) {
            say(ctx, npc.key().identifier() + " is " + state.status().name().toLowerCase(Locale.ROOT)
                    + ", only an unspawned character can be spawned (/wover npc "
                    + npc.key().identifier() + " reset)");
            return 0;
        }
        // Placement happens in the level of the source; the mode decides between alive, downed or
        // the definition.
        final NpcLifecycle.Placed spawned = NpcLifecycle.place(source.getLevel(), pos, npc, mode);
        // The message guesses the two likely causes, since placed carries no reason.
        if (!spawned.placed()) {
            say(ctx, npc.key().identifier() + " could not be spawned (no definition loaded, "
                    + "or no downed section for --downed?)");
            return 0;
        }
        // An empty body means the character was placed in its downed form.
        say(ctx, "Spawned " + npc.key().identifier()
                + (spawned.body().isEmpty() ? " downed" : "") + " at " + pos.toShortString());
        return 1;
    }

    /**
     * Spawns a character by the spawn rules of its definition, around the given player or the one who gives the
     * command.
     */
    private static int npcSpawnByRule(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Without a flag the spawn follows the definition.
        return npcSpawnByRule(ctx, NpcLifecycle.SpawnMode.BY_DEFINITION);
    }

    /**
     * Places by the definition's spawn rules around a player; from the console a player argument
     * is required, or getPlayerOrException fails.
     */
    private static int npcSpawnByRule(CommandContext<CommandSourceStack> ctx, NpcLifecycle.SpawnMode mode)
            throws CommandSyntaxException {
        final NpcKey npc = npcKeyOf(ctx);
        final ServerPlayer player = hasArgument(ctx, "player")
                ? EntityArgument.getPlayer(ctx, "player")
                : ctx.getSource().getPlayerOrException();
        final NpcState state = npc.state(ctx.getSource().getServer());
        // Same gate as npcSpawn: only an unspawned character.
        if (state.status() != NpcStatus.UNSPAWNED) {
            say(ctx, npc.key().identifier() + " is " + state.status().name().toLowerCase(Locale
                            .ROOT)
                    + ", only an unspawned character can be spawned (/wover npc "
                    + npc.key().identifier() + " reset)");
            return 0;
        }
        // NpcSpawner picks the place; the handler only reports the outcome.
        final NpcLifecycle.Placed spawned = NpcSpawner
                .placeByRules(player, npc, mode);
        // Failure also covers a structure search left to a later try, as the message says.
        if (!spawned.placed()) {
            say(ctx, npc.key().identifier() + " found no place by its spawn rules around "
                    + player.getPlainTextName()
                    + " (no rules, no standing spot, or the next structure search is left for the next try)");
            return 0;
        }
        //the position the spawn recorded
        say(ctx, "Spawned " + npc.key().identifier()
                + (spawned.body().isEmpty() ? " downed" : "") + " at "
                + npc.state(ctx.getSource().getServer())
                    .lastPos()
                    .map(net.minecraft.core.Vec3i::toShortString)
                    .orElse("?") + " by its spawn rules");
        // The reported position was read back from the stored lastPos, since placeByRules chose
        // it.
        return 1;
    }

    /**
     * Whether the command was given with an optional argument - a missing one raises an IllegalArgumentException.
     */
    private static boolean hasArgument(CommandContext<CommandSourceStack> ctx, String name) {
        // getArgument throws IllegalArgumentException for a name that was not parsed; Object.class
        // accepts a value of any type, so the exception here comes only from absence.
        try {
            ctx.getArgument(name, Object.class);
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Knocks out a living character, or kills it with {@code --permanent}.
     */
    private static int npcKill(CommandContext<CommandSourceStack> ctx, boolean permanent) throws CommandSyntaxException {
        // A false result is reported as "not alive"; permanent picks killing over knocking out.
        final NpcKey npc = npcKeyOf(ctx);
        final MinecraftServer server = ctx.getSource().getServer();
        if (!npc.kill(server, permanent)) {
            say(ctx, npc.key().identifier() + " is not alive");
            return 0;
        }
        say(ctx, (permanent ? "Killed " : "Knocked out ") + npc.key().identifier());
        return 1;
    }

    /**
     * Brings a {@code downed} character back - at the given position, or at its home. With {@code --force} even a
     * {@code dead} one.
     */
    private static int npcRevive(CommandContext<CommandSourceStack> ctx, boolean force) throws CommandSyntaxException {
        // Revives at a given position in the source's level or at the character's home.
        final NpcKey npc = npcKeyOf(ctx);
        final MinecraftServer server = ctx.getSource().getServer();
        //the player giving the command counts as the cause
        final ServerPlayer cause = ctx.getSource().getPlayer();
        final Optional<StoryNpc> body = hasArgument(ctx, "pos")
                ? NpcLifecycle.revive(ctx.getSource().getLevel(), BlockPosArgument.getBlockPos(ctx, "pos"), npc,
                force, cause)
                : NpcLifecycle.reviveAtHome(server, npc, force, cause);
        // Empty when nothing was revived; the message shows the status that blocked it.
        if (body.isEmpty()) {
            say(ctx, npc.key().identifier() + " is " + npc.state(server).status().name().toLowerCase(Locale.ROOT)
                    + " and cannot be revived (only a downed character can; --force also revives a dead one)");
            return 0;
        }
        say(ctx, "Revived " + npc.key().identifier() + " at " + body.get().blockPosition().toShortString());
        return 1;
    }

    /**
     * Describes the downed form of a character.
     */
    private static int npcForm(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Prints the description of the downed form line by line; always returns 1.
        final NpcKey npc = npcKeyOf(ctx);
        final MinecraftServer server = ctx.getSource().getServer();
        for (final String line : FormRecovery.describe(server, npc.key()
                .identifier(), npc.state(server))) {
            say(ctx, line);
        }
        return 1;
    }

    /**
     * Makes the downed form of a character again and describes it.
     */
    private static int npcFormRestore(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The description is printed only after a successful restore, and reflects the form just
        // made.
        final NpcKey npc = npcKeyOf(ctx);
        final MinecraftServer server = ctx.getSource().getServer();
        // A false result lists the likely reasons, including the current status.
        if (!FormRecovery.restore(server, npc, true)) {
            say(ctx, npc.key().identifier() + " has no downed form to make again (it is "
                    + npc.state(server).status().name().toLowerCase(Locale.ROOT)
                    + ", or it has no downed block, or no place is known)");
            return 0;
        }
        for (final String line : FormRecovery.describe(server, npc.key()
                .identifier(), npc.state(server))) {
            say(ctx, line);
        }
        return 1;
    }

    /**
     * Finds the nearest shrine of a character in the operator's dimension; returns the distance in whole blocks.
     */
    private static int shrineLocate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Needs a player: the search runs in the player's level around the player's block
        // position.
        final ServerPlayer player = ctx.getSource().getPlayerOrException();
        final NpcKey npc = npcKeyOf(ctx);
        // Without a definition or a downed section there is no shrine to look for.
        final Optional<NpcDefinition.Downed> downed = npc.get(player.level())
                .flatMap(NpcDefinition::downed);
        if (downed.isEmpty()) {
            say(ctx, npc.key().identifier() + " has no shrine (no downed block)");
            return 0;
        }
        // Shrines.nearest searches from the player's position using the downed section of the
        // definition.
        final Optional<Shrines.Target> found = Shrines.nearest(player.level(), player.blockPosition(),
                downed.get());
        if (found.isEmpty()) {
            say(ctx, "No shrine of " + npc.key().identifier() + " (" + downed.get().shrine()
                    + ") is known in this dimension");
            return 0;
        }
        final BlockPos altar = found.get().altar();
        // The straight distance, rounded to whole blocks; example: an altar 30 blocks east and 40
        // south on the same height is 50 blocks away.
        final int distance = (int) Math.round(Math.sqrt(altar.distSqr(player.blockPosition())));
        say(ctx, "The nearest shrine has its altar at " + altar.toShortString() + ", "
                + distance + " blocks away");
        // The distance becomes the command result, so a found shrine at the player's own block
        // also returns 0.
        return distance;
    }

    /**
     * Lists the recorded fingerprint of each dimension and then each mismatch; returns the number
     * of mismatches.
     */
    private static int fingerprints(CommandContext<CommandSourceStack> ctx) {
        final MinecraftServer server = ctx.getSource().getServer();
        final Map<Identifier, UUID> recorded = StoryState.get(server).fingerprints();
        final List<StoryFingerprints.Mismatch> mismatches = StoryFingerprints.check(server);

        final List<String> lines = new ArrayList<>();
        lines.add(recorded.size() + " dimension(s) recorded, " + mismatches.size() + " mismatch(es)");
        // One line per recorded dimension with its UUID.
        recorded.forEach((dimension, id) -> lines.add("  " + dimension + " " + id));
        for (final StoryFingerprints.Mismatch m : mismatches) {
            // A mismatch shows its problem, the expected UUID and the one found, or "-" when none
            // was found.
            lines.add("  MISMATCH " + m.dimension() + ": " + m.problem().name().toLowerCase(Locale.ROOT)
                    + " (expected " + m.expected() + ", found " + m.found().map(UUID::toString).orElse("-") + ")");
        }
        say(ctx, String.join("\n", lines));
        return mismatches.size();
    }

    /**
     * Tells the story that a structure start is at a position and spawns the characters that are due now.
     */
    private static int structurePlaced(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Records a structure start in the source's level; returns the number of characters it was
        // recorded for.
        final MinecraftServer server = ctx.getSource().getServer();
        final ServerLevel level = ctx.getSource().getLevel();
        final BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        final ResourceKey<Structure> structure = ResourceKeyArgument.getRegistryKey(ctx, "structure",
                Registries.STRUCTURE, ERROR_NOT_A_STRUCTURE);

        //the box of the real start there when there is one, otherwise a small box around the position
        BoundingBox box = new BoundingBox(pos.getX() - 4, pos.getY() - 1, pos.getZ() - 4,
                pos.getX() + 4, pos.getY() + 5, pos.getZ() + 4);
        // The default box spans pos-4 to pos+4 in x and z and pos-1 to pos+5 in height; example:
        // pos 100,64,200 gives 96,63,196 to 104,69,204. A valid start found at the position
        // replaces it with its own box.
        final StructureStart real = level.structureManager().getStructureAt(pos,
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValueOrThrow(structure));
        if (real.isValid()) {
            box = real.getBoundingBox();
        }

        // StructurePlacements.place returns how many characters the start counts for.
        final int won = StructurePlacements.place(server,
                new StructurePlacements.Start(level.dimension(), structure.identifier(), box));
        // The sweep right after spawns those now due, so their spawn need not wait.
        final int spawned = StructurePlacements.sweep(server);
        // The position is given as the center of the box used, not the argument itself.
        say(ctx, "Start of " + structure.identifier() + " at "
                + box.getCenter().toShortString()
                + ": won for " + won + " character(s), " + spawned + " spawned now");
        return won;
    }

    /**
     * Writes an export of the story to a file, optionally for a single player.
     */
    private static int storyExport(CommandContext<CommandSourceStack> ctx, Optional<UUID> only) {
        // A write error ends in a failure message and result 0; success sends the message
        // StoryExport makes for the file.
        try {
            final Path file = StoryExport.write(ctx.getSource().getServer(), only);
            ctx.getSource().sendSuccess(() -> StoryExport.message(file), false);
            return 1;
        } catch (final IOException e) {
            ctx.getSource().sendFailure(
                    Component.literal("Could not write the story export: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * {@code /wover story check}: lists what is inconsistent in the story.
     */
    private static int storyCheck(CommandContext<CommandSourceStack> ctx) {
        // Every finding is listed indented; the count becomes the result.
        final List<String> lines = WorldChanges.check(ctx.getSource().getServer());
        say(ctx, lines.isEmpty()
                ? "The story is consistent: all fingerprints match, nobody is suspended, "
                        + "no body or form is missing from a loaded chunk"
                : lines.size() + " finding(s):\n  " + String.join("\n  ", lines));
        return lines.size();
    }

    /**
     * {@code /wover story repair dimension <dimension> respawn|ignore|reset [--forget]}: counterpart for a changed
     * dimension. A dimension that does not exist is refused.
     */
    private static int repairDimension(CommandContext<CommandSourceStack> ctx, ChangeActions.Action action,
                                       boolean forget) throws CommandSyntaxException {
        // Refuses a dimension the server does not have, then applies the action to its characters;
        // returns how many were affected.
        final MinecraftServer server = ctx.getSource().getServer();
        final Identifier dimension = IdentifierArgument.getId(ctx, "dimension");
        if (server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension)) == null) {
            say(ctx, "The dimension " + dimension
                    + " does not exist, so its characters are suspended and wait for it. "
                    + "Use /wover story repair <npc> reset to remove one of them.");
            return 0;
        }
        // The source's player, or null from the console, is passed along with the action and the
        // forget flag.
        final List<Identifier> changed = WorldChanges.apply(server, dimension, action, forget,
                ctx.getSource().getPlayer());
        // The message names each affected character and says the fingerprint is recorded again.
        say(ctx, "Dimension " + dimension + ": " + action.name().toLowerCase(Locale.ROOT) + " done, "
                + changed.size() + " character(s) affected"
                + (changed.isEmpty() ? ""
                        : ": " + changed.stream().map(Identifier::toString).collect(Collectors.joining(", ")))
                + "; the fingerprint is recorded again");
        return changed.size();
    }

    /**
     * {@code /wover story repair <npc> respawn|reset [--forget]}.
     */
    private static int repairNpc(CommandContext<CommandSourceStack> ctx, boolean respawn, boolean forget)
            throws CommandSyntaxException {
        // WorldChanges.repairNpc returns the text to show; the command always counts as success
        // here.
        say(ctx, WorldChanges.repairNpc(ctx.getSource().getServer(), npcKeyOf(ctx), respawn, forget,
                ctx.getSource().getPlayer()));
        return 1;
    }

    /**
     * {@code /wover story reset}: resets the story of the given players or of the one giving the command, with
     * {@code all} the whole story; with {@code --forget} the characters forget as well.
     */
    private static int storyReset(CommandContext<CommandSourceStack> ctx, boolean all, boolean forget)
            throws CommandSyntaxException {
        // null for all means the whole story; otherwise the UUIDs of the named players or of the
        // one giving the command.
        final MinecraftServer server = ctx.getSource().getServer();
        final Collection<UUID> players;
        if (all) {
            players = null;
        } else if (hasArgument(ctx, "players")) {
            // The players form resolves to the UUIDs of the selected players.
            players = EntityArgument.getPlayers(ctx, "players").stream()
                    .map(net.minecraft.world.entity.Entity::getUUID)
                    .toList();
        } else {
            // From the console without players this fails through getPlayerOrException.
            players = List.of(ctx.getSource().getPlayerOrException().getUUID());
        }
        // With all the count is characters unspawned, otherwise players reset, as the two messages
        // word it.
        final int count = WorldChanges.resetStory(server, players, forget);
        say(ctx, all
                ? "Reset the whole story: " + count + " character(s) are unspawned, "
                        + "all players start their story again"
                        + (forget ? ", and the characters forgot everything" : " (the characters keep their memory)")
                : "Reset the story of " + count + " player(s)"
                        + (forget ? ", and the characters forgot them" : " (the characters keep their memory)"));
        return count;
    }

    /**
     * The body is found and discarded before the state is reset, and the triggers of all players
     * are refreshed after.
     */
    private static int npcReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final NpcState state = state(ctx);
        npcKeyOf(ctx).entity(ctx.getSource().getServer()).ifPresent(net.minecraft.world.entity.Entity::discard);
        state.reset();
        // Refreshing after the reset lets the triggers see the character as unspawned.
        StoryTriggerEngine.refreshAll(ctx.getSource().getServer());
        say(ctx, "Reset " + npcKey(ctx).identifier() + " to "
                + NpcStatus.UNSPAWNED.name().toLowerCase(Locale.ROOT));
        return 1;
    }

    /**
     * Says the text aloud, or whispers it to one player; the text is sent as a literal component.
     */
    private static int npcSay(CommandContext<CommandSourceStack> ctx, boolean whisper) throws CommandSyntaxException {
        final NpcKey npc = npcKeyOf(ctx);
        final Component text = Component.literal(StringArgumentType.getString(ctx, "text"));
        // Only the whisper form has a "player" argument, so it is read only then.
        final Optional<ServerPlayer> to = whisper
                ? Optional.of(EntityArgument.getPlayer(ctx, "player"))
                : Optional.empty();
        // A false result covers a character that is not alive or not loaded, or a player whose
        // game cannot show the text.
        if (!npc.say(ctx.getSource().getServer(), text, to)) {
            say(ctx, npc.key().identifier()
                    + " cannot say anything (not alive, not loaded, or the player's game cannot show it)");
            return 0;
        }
        say(ctx, npc.key().identifier() + " said it" + to.map(p -> " to " + p.getPlainTextName())
                .orElse(""));
        return 1;
    }

    /**
     * Reports the relationship only when the player has met the character and a value is stored;
     * the value itself, negative ones included, becomes the result.
     */
    private static int relationshipGet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final NpcState state = state(ctx);
        final OptionalInt value = state.relationship(player.getUUID());
        if (!state.hasMet(player.getUUID()) || value.isEmpty()) {
            say(ctx, npcKey(ctx).identifier() + " has not met " + player.getPlainTextName());
            return 0;
        }
        say(ctx, npcKey(ctx).identifier() + " -> " + player.getPlainTextName() + ": " + value.getAsInt());
        return value.getAsInt();
    }

    /**
     * The value of {@code set}, as {@link RelationshipValue#parse} reads it; the stages are suggested.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> relationshipValue() {
        // A single word, so the value cannot contain spaces; the stage ids are offered as
        // suggestions.
        return argument("value", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                        java.util.Arrays.stream(RelationshipStage.values())
                                .map(RelationshipStage::id), builder));
    }

    /**
     * Reads the value of a {@link #relationshipValue()} and resolves it to a number.
     */
    private static int relationshipValueOf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A parse error becomes a CommandSyntaxException with the parser's message, shown as a
        // failed command.
        final String text = StringArgumentType.getString(ctx, "value");
        final RelationshipValue value = RelationshipValue.parse(text)
                .getOrThrow(msg -> new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(
                        Component.literal(msg)).create());
        // resolve draws from the overworld's random source, so a stage picks a random number
        // within it.
        return value.resolve(ctx.getSource().getServer().overworld().getRandom());
    }

    /**
     * Like {@code " (random in sympathetic)"} when a stage was given - otherwise nothing.
     */
    private static String valueNote(CommandContext<CommandSourceStack> ctx) {
        // The note appears only when the value was a stage id.
        final String text = StringArgumentType.getString(ctx, "value");
        return RelationshipStage.byId(text).isPresent() ? " (random in " + text + ")" : "";
    }

    /**
     * Sets the relationship of a character towards a player; the player counts as met.
     */
    private static int relationshipSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Sets the relationship and returns the stored value, which the message shows with the
        // range -100..100.
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final NpcState state = state(ctx);
        final int value = relationshipValueOf(ctx);
        //meet first
        Meetings.meet(ctx.getSource().getServer(), player.getUUID(), npcKey(ctx));
        // The stored value is what is reported and returned, and it may differ from the value
        // passed in.
        final int stored = state.setRelationship(player.getUUID(), value);
        say(ctx, "Set the relationship of " + npcKey(ctx).identifier() + " towards "
                + player.getPlainTextName() + " to " + stored + valueNote(ctx) + " (-100..100)");
        return stored;
    }

    private static int relationshipNpcGet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The other character is resolved through the same registry check as npcKey.
        final Identifier other = ResourceKeyArgument.getRegistryKey(ctx, "other",
                NpcRegistry.NPC_REGISTRY, ERROR_NOT_AN_NPC).identifier();
        // An empty value means no relationship is stored towards that character.
        final OptionalInt value = state(ctx).npcRelationship(other);
        if (value.isEmpty()) {
            say(ctx, npcKey(ctx).identifier() + " has no relationship to " + other);
            return 0;
        }
        say(ctx, npcKey(ctx).identifier() + " -> " + other + ": " + value.getAsInt());
        return value.getAsInt();
    }

    private static int relationshipNpcSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final Identifier other = ResourceKeyArgument.getRegistryKey(ctx, "other",
                NpcRegistry.NPC_REGISTRY, ERROR_NOT_AN_NPC).identifier();
        // The stored value is reported and returned, as for players.
        final int stored = state(ctx).setNpcRelationship(other, relationshipValueOf(ctx));
        say(ctx, "Set the relationship of " + npcKey(ctx).identifier() + " towards " + other
                + " to " + stored + valueNote(ctx) + " (-100..100)");
        return stored;
    }

    /**
     * Lifts the bond, but only when the character is bonded to the given player.
     */
    private static int relationshipUnbond(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only a bond to exactly this player is lifted; a bond to another player is left as it is.
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final NpcState state = state(ctx);
        // The filter empties the bonded player unless it is this player.
        if (Bonds.bondedPlayer(state).filter(player.getUUID()::equals).isEmpty()) {
            say(ctx, npcKey(ctx).identifier() + " is not bonded to " + player.getPlainTextName());
            return 0;
        }
        Bonds.unbond(state);
        say(ctx, npcKey(ctx).identifier() + " is no longer bonded to " + player.getPlainTextName());
        return 1;
    }

    /**
     * Lifts the bond - {@code /wover npc <npc> unbond}, whoever it is with.
     */
    private static int npcUnbond(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Lifts any bond and reports whether there was one.
        final boolean was = Bonds.unbond(state(ctx));
        say(ctx, npcKey(ctx).identifier() + (was ? " is no longer bonded" : " was not bonded"));
        return was ? 1 : 0;
    }

    /**
     * Lets a player hurt the character - {@code /wover npc <npc> hurt allow <player> [<ticks>]}, until revoked or
     * for the given ticks.
     */
    private static int hurtAllow(CommandContext<CommandSourceStack> ctx, boolean timed) throws CommandSyntaxException {
        // A timed permit expires at now plus ticks; example: game time 12000 and 600 ticks give
        // expiry 12600; the untimed form lasts until revoked.
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final long now = ctx.getSource().getServer().overworld().getGameTime();
        // The ticks argument has a minimum of 1, so a timed permit always ends after the current
        // tick.
        state(ctx).allowHurt(player.getUUID(), timed
                ? OptionalLong.of(now + IntegerArgumentType.getInteger(ctx, "ticks"))
                : OptionalLong.empty());
        say(ctx, player.getPlainTextName() + " may hurt " + npcKey(ctx).identifier() + " now");
        return 1;
    }

    /**
     * Revokes the permit straight away.
     */
    private static int hurtForbid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Returns 1 when a permit was revoked, 0 when the player had none.
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final boolean was = state(ctx).forbidHurt(player.getUUID());
        say(ctx, player.getPlainTextName() + (was ? " may not hurt " : " was not allowed to hurt ")
                + npcKey(ctx).identifier() + " any more");
        return was ? 1 : 0;
    }

    /**
     * The world scope passes no player; the player scope passes the UUID of the named player.
     */
    private static int memoryGet(CommandContext<CommandSourceStack> ctx, boolean playerScope) throws CommandSyntaxException {
        final MemoryScope scope = playerScope ? MemoryScope.PLAYER : MemoryScope.WORLD;
        final UUID player = playerScope ? EntityArgument.getPlayer(ctx, "player").getUUID() : null;
        final String key = StringArgumentType.getString(ctx, "key");
        final Optional<MemoryValue> value = state(ctx).memory(scope, player, key);
        // A missing key is reported and returns 0.
        if (value.isEmpty()) {
            say(ctx, npcKey(ctx).identifier() + " remembers nothing under \"" + key + "\"");
            return 0;
        }
        say(ctx, key + " = " + value.get().display());
        return 1;
    }

    /**
     * Stores a value as {@link #parseValue} reads it.
     */
    private static int memorySet(CommandContext<CommandSourceStack> ctx, boolean playerScope) throws CommandSyntaxException {
        // Stores the value as parseValue reads it; the reply shows the stored form.
        final MemoryScope scope = playerScope ? MemoryScope.PLAYER : MemoryScope.WORLD;
        final UUID player = playerScope ? EntityArgument.getPlayer(ctx, "player").getUUID() : null;
        final String key = StringArgumentType.getString(ctx, "key");
        // The raw greedy text goes through parseValue, so "5" is stored as a number and "\"5\"" as
        // text.
        final MemoryValue value = parseValue(StringArgumentType.getString(ctx, "value"));
        state(ctx).remember(scope, player, key, value);
        say(ctx, npcKey(ctx).identifier() + " remembers " + key + " = " + value.display());
        return 1;
    }

    /**
     * Forgets a key.
     */
    private static int memoryForget(CommandContext<CommandSourceStack> ctx, boolean playerScope) throws CommandSyntaxException {
        // Returns 1 when the key existed and was removed, 0 otherwise.
        final MemoryScope scope = playerScope ? MemoryScope.PLAYER : MemoryScope.WORLD;
        final UUID player = playerScope ? EntityArgument.getPlayer(ctx, "player").getUUID() : null;
        final String key = StringArgumentType.getString(ctx, "key");
        final boolean removed = state(ctx).forget(scope, player, key);
        say(ctx, removed
                ? npcKey(ctx).identifier() + " forgot \"" + key + "\""
                : npcKey(ctx).identifier() + " remembered nothing under \"" + key + "\"");
        return removed ? 1 : 0;
    }

    //--- dialog ---

    private static ResourceKey<ScreenDefinition> dialogKey(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // Used by the open and the single reset form of the dialog branch.
        return ResourceKeyArgument.getRegistryKey(ctx, "dialog", ScreenRegistry.SCREEN_REGISTRY, ERROR_NOT_A_DIALOG);
    }

    /**
     * Opens a dialog for each target and reports each result; the number accepted becomes the
     * command result.
     */
    private static int dialogOpen(CommandContext<CommandSourceStack> ctx, boolean force) throws CommandSyntaxException {
        final ResourceKey<ScreenDefinition> dialog = dialogKey(ctx);
        int accepted = 0;
        for (final ServerPlayer player : EntityArgument.getPlayers(ctx, "targets")) {
            final de.seltavel.wover.story.api.ScreenOpenResult result =
                    StoryScreens.open(player, dialog, force);
            say(ctx, dialog.identifier() + " for " + player.getPlainTextName()
                    + ": " + result.name().toLowerCase(Locale.ROOT));
            // Only results the ScreenOpenResult marks as accepted are counted.
            if (result.accepted()) {
                accepted++;
            }
        }
        return accepted;
    }

    /**
     * Removes the stored memory of one (or all) dialogs for the named players.
     */
    private static int dialogReset(CommandContext<CommandSourceStack> ctx, boolean single)
            throws CommandSyntaxException {
        // Only the single form has a "dialog" argument, so the key stays null otherwise and is
        // used only when single.
        final ResourceKey<ScreenDefinition> dialog = single ? dialogKey(ctx) : null;
        final StoryState state = StoryState.get(ctx.getSource().getServer());
        int count = 0;
        for (final ServerPlayer player : EntityArgument.getPlayers(ctx, "targets")) {
            // The player's story data is fetched by UUID from the shared story state.
            final StoryPlayerData data = state.player(player.getUUID());
            if (single) {
                // The stored screen, the chosen buttons and every queued copy of that dialog are
                // removed.
                data.clearScreen(dialog);
                data.clearChosenButtons(dialog);
                // removePendingScreen takes out one queued copy per call and returns false once
                // none is left.
                while (data.removePendingScreen(dialog)) {
                    //all queue copies
                }
            } else {
                // The bare form calls reset on the player's whole story data.
                data.reset();
            }
            // Triggers are refreshed so the cleared dialogs can fire again.
            StoryTriggerEngine.refresh(player);
            count++;
        }
        // The count is the number of target players.
        say(ctx, "Reset " + (single ? dialog.identifier().toString() : "all dialogs") + " for " + count + " player(s)");
        return count;
    }

    /**
     * Lists the loaded dialog ids sorted alphabetically; returns their number.
     */
    private static int dialogList(CommandContext<CommandSourceStack> ctx) {
        final net.minecraft.core.Registry<ScreenDefinition> dialogs = ctx.getSource().registryAccess()
                .lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY);
        final List<String> ids = new ArrayList<>();
        dialogs.keySet().forEach(id -> ids.add(id.toString()));
        ids.sort(String::compareTo);
        say(ctx, ids.isEmpty() ? "No dialogs are loaded" : ids.size() + " dialog(s): " + String.join(", ", ids));
        return ids.size();
    }

    //--- quest ---

    private static ResourceKey<QuestDefinition> questKey(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // Used by every quest subcommand after the "quest" argument.
        return ResourceKeyArgument.getRegistryKey(ctx, "quest", QuestRegistry.QUEST_REGISTRY, ERROR_NOT_A_QUEST);
    }

    /**
     * force is passed on to Quests.start; the failure message lists the causes it can override.
     */
    private static int questStart(CommandContext<CommandSourceStack> ctx, boolean force) throws CommandSyntaxException {
        final ResourceKey<QuestDefinition> quest = questKey(ctx);
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final boolean ok = Quests.start(player, quest, force);
        say(ctx, quest.identifier() + " for " + player.getPlainTextName() + ": "
                + (ok
                ? "started"
                : "not started (unknown, started before, locked by a relationship"
                + " or completed first by someone else; add \"force\" to ignore the last two)"));
        return ok ? 1 : 0;
    }

    /**
     * Forgets who completed a quest first, so that it can be completed first again.
     */
    private static int questUniqueClear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Returns 1 only when a first completer was recorded and is now forgotten.
        final ResourceKey<QuestDefinition> quest = questKey(ctx);
        final boolean ok = StoryState.get(ctx.getSource().getServer())
                .clearUniqueFinish(quest.identifier());
        say(ctx, quest.identifier() + ": "
                + (ok
                ? "forgot who completed it first"
                : "nobody had completed it first"));
        return ok ? 1 : 0;
    }

    /**
     * Advances to the given stage, or without one to the next stage.
     */
    private static int questAdvance(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ResourceKey<QuestDefinition> quest = questKey(ctx);
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        Optional<String> stage = Optional.empty();
        try {
            // getString throws IllegalArgumentException when the stage was not given, which leaves
            // the Optional empty.
            stage = Optional.of(StringArgumentType.getString(ctx, "stage"));
        } catch (final IllegalArgumentException ignored) {
            //no stage given, the next one follows
        }
        final boolean ok = Quests.advance(player, quest, stage);
        say(ctx, quest.identifier() + " for " + player.getPlainTextName() + ": "
                + (ok ? "advanced" : "not advanced (not active, or no such later stage)"));
        return ok ? 1 : 0;
    }

    /**
     * Fails only an active quest.
     */
    private static int questFail(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        final ResourceKey<QuestDefinition> quest = questKey(ctx);
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final boolean ok = Quests.fail(player, quest);
        say(ctx, quest.identifier() + " for " + player.getPlainTextName() + ": "
                + (ok ? "failed" : "not failed (not active)"));
        return ok ? 1 : 0;
    }

    /**
     * Removes the progress of a quest for a player.
     */
    private static int questReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Returns 1 only when the player had progress to remove.
        final ResourceKey<QuestDefinition> quest = questKey(ctx);
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final boolean ok = Quests.reset(player, quest);
        say(ctx, quest.identifier() + " for " + player.getPlainTextName() + ": "
                + (ok ? "reset" : "was not started"));
        return ok ? 1 : 0;
    }

    /**
     * Lists the quests a player has started, with their status and stage.
     */
    private static int questList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Lists each started quest with status, stage, stages done and finish time; returns the
        // number of quests.
        final ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        final Map<ResourceKey<QuestDefinition>, QuestProgress> quests = StoryState
                .get(ctx.getSource().getServer())
                .player(player.getUUID())
                .quests();
        if (quests.isEmpty()) {
            say(ctx, player.getPlainTextName() + " has not started any quest");
            return 0;
        }
        final List<String> lines = new ArrayList<>();
        // The current stage is shown, otherwise the stage it failed at; the finish time shows both
        // the game tick and the real time in the server's system time zone.
        quests.forEach((key, p) -> lines.add(key.identifier() + ": "
                + p.status()
                   .name()
                   .toLowerCase(Locale.ROOT)
                + p.stage().map(s -> " at " + s).orElse(p.failedAt().map(s -> " at " + s).orElse(""))
                + " (" + p.completed()
                        .size() + " stage(s) done)"
                + p.finishedAt().map(f -> ", finished at tick " + f.time() + ", "
                                    + java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                            .format(java.time.Instant.ofEpochMilli(
                                                            f.realTime())
                                                            .atZone(java.time.ZoneId.systemDefault())))
                        .orElse("")));
        // Sorted so the listing does not depend on the map's order.
        lines.sort(String::compareTo);
        say(ctx, player.getPlainTextName() + ": " + String.join("; ", lines));
        return quests.size();
    }
}
