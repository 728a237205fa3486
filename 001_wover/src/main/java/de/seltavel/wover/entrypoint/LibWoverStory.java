/*
 * Connects the story system to the Fabric server from a single onInitialize call. It first
 * initializes registries, conditions, entities, particles, data components and blocks, then
 * registers network payload types with their codecs. The three client-to-server types each get a
 * receiver. It then hooks player, lifecycle, tick, block and entity events to the story
 * subsystems. Subsystem state is prepared when a server starts and reset when it stops, so a later
 * server in the same process starts from empty state.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryEntities;
import de.seltavel.wover.story.api.StoryParticles;
import de.seltavel.wover.story.impl.BeautyRuleSetsImpl;
import de.seltavel.wover.story.impl.BedLabels;
import de.seltavel.wover.story.impl.Blame;
import de.seltavel.wover.story.impl.Conversations;
import de.seltavel.wover.story.impl.Dawn;
import de.seltavel.wover.story.impl.DialogRegistryImpl;
import de.seltavel.wover.story.impl.DownedChecks;
import de.seltavel.wover.story.impl.DownedFormRegistryImpl;
import de.seltavel.wover.story.impl.FormRecovery;
import de.seltavel.wover.story.impl.HomeLogic;
import de.seltavel.wover.story.impl.InitialRelations;
import de.seltavel.wover.story.impl.LostBodies;
import de.seltavel.wover.story.impl.NpcFollowers;
import de.seltavel.wover.story.impl.NpcHeads;
import de.seltavel.wover.story.impl.NpcRegistryImpl;
import de.seltavel.wover.story.impl.NpcSpawnLocationRegistryImpl;
import de.seltavel.wover.story.impl.QuestJournal;
import de.seltavel.wover.story.impl.QuestRegistryImpl;
import de.seltavel.wover.story.impl.Quests;
import de.seltavel.wover.story.impl.RelationshipBars;
import de.seltavel.wover.story.impl.RelationshipEvents;
import de.seltavel.wover.story.impl.Revivals;
import de.seltavel.wover.story.impl.Rituals;
import de.seltavel.wover.story.impl.Shrines;
import de.seltavel.wover.story.impl.StoryAltarPoi;
import de.seltavel.wover.story.impl.StoryCommands;
import de.seltavel.wover.story.impl.StoryConditions;
import de.seltavel.wover.story.impl.StoryConfig;
import de.seltavel.wover.story.impl.StoryDialogs;
import de.seltavel.wover.story.impl.StoryEffectRegistryImpl;
import de.seltavel.wover.story.impl.StoryTriggerEngine;
import de.seltavel.wover.story.impl.StoryTriggerRegistryImpl;
import de.seltavel.wover.story.impl.StoryValidation;
import de.seltavel.wover.story.impl.StructurePlacements;
import de.seltavel.wover.story.impl.TradeTableRegistryImpl;
import de.seltavel.wover.story.impl.VesselItems;
import de.seltavel.wover.story.impl.Visits;
import de.seltavel.wover.story.impl.WispCompanions;
import de.seltavel.wover.story.impl.WorldChanges;
import de.seltavel.wover.story.impl.block.StoryBlocks;
import de.seltavel.wover.story.impl.home.HomeRooms;
import de.seltavel.wover.story.impl.net.BedClaimsPayload;
import de.seltavel.wover.story.impl.net.DialogEndPayload;
import de.seltavel.wover.story.impl.net.DialogResultPayload;
import de.seltavel.wover.story.impl.net.ItemToastPayload;
import de.seltavel.wover.story.impl.net.JournalPayload;
import de.seltavel.wover.story.impl.net.JournalRequestPayload;
import de.seltavel.wover.story.impl.net.NpcHeadsPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;
import de.seltavel.wover.story.impl.net.RelationshipBarPayload;
import de.seltavel.wover.story.impl.net.RelationshipBarRequestPayload;
import de.seltavel.wover.story.impl.net.RelationshipPayload;
import de.seltavel.wover.story.impl.net.RevivalFireworkPayload;
import de.seltavel.wover.story.impl.net.SpeechPayload;
import de.seltavel.wover.story.impl.spawn.NpcSpawner;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Common (server-side) mod initializer for Lib Wover: Story.
 */
public class LibWoverStory implements ModInitializer {
    /**
     * Built once when the class loads, before onInitialize runs; public and static so other
     * classes can reach the same instance.
     */
    public final static ModCore C = ModCore.create("wover-story", "wover");

    @Override
    public void onInitialize() {
        // These calls run before any event handler below is registered, so they are done before
        // any server can start or any player can join.
        StoryTriggerRegistryImpl.initialize();
        StoryEffectRegistryImpl.initialize();
        DownedFormRegistryImpl.initialize();
        NpcSpawnLocationRegistryImpl.initialize();
        DialogRegistryImpl.initialize();
        QuestRegistryImpl.initialize();
        TradeTableRegistryImpl.initialize();
        BeautyRuleSetsImpl.initialize();
        NpcRegistryImpl.initialize();
        StoryConditions.initialize();
        StoryCriteria.initialize();
        StoryEntities.initialize();
        StoryParticles.initialize();
        StoryDataComponents.initialize();
        StoryBlocks.initialize();
        StoryAltarPoi.register();
        // A payload type must be registered with its stream codec before it can be sent or
        // received. Clientbound types travel from server to client, serverbound types from client
        // to server, and only serverbound types need a receiver here.
        PayloadTypeRegistry.clientboundPlay().register(OpenDialogPayload.TYPE, OpenDialogPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DialogResultPayload.TYPE, DialogResultPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DialogEndPayload.TYPE, DialogEndPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SpeechPayload.TYPE, SpeechPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BedClaimsPayload.TYPE, BedClaimsPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RelationshipPayload.TYPE, RelationshipPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ItemToastPayload.TYPE, ItemToastPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RevivalFireworkPayload.TYPE, RevivalFireworkPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RelationshipBarPayload.TYPE, RelationshipBarPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay()
                .register(RelationshipBarRequestPayload.TYPE, RelationshipBarRequestPayload.STREAM_CODEC);
        // A global receiver handles this payload from any connected player; ctx.player() is the
        // sender, and only the npc field of the payload is passed on.
        ServerPlayNetworking.registerGlobalReceiver(
                RelationshipBarRequestPayload.TYPE,
                (payload, ctx) -> RelationshipBars.request(ctx.player(), payload.npc())
        );
        PayloadTypeRegistry.clientboundPlay().register(NpcHeadsPayload.TYPE, NpcHeadsPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(JournalPayload.TYPE, JournalPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(JournalRequestPayload.TYPE, JournalRequestPayload.STREAM_CODEC);
        // Only the sending player is used; the payload's contents are ignored.
        ServerPlayNetworking.registerGlobalReceiver(
                JournalRequestPayload.TYPE,
                (payload, ctx) -> QuestJournal.open(ctx.player())
        );

        // The full payload is handed over, so StoryDialogs reads the chosen result from it
        // together with the player who sent it.
        ServerPlayNetworking.registerGlobalReceiver(
                DialogResultPayload.TYPE,
                (payload, ctx) -> StoryDialogs.onResult(ctx.player(), payload)
        );

        // The first three calls set up per-player state in dialogs, triggers and quests; the
        // remaining three push bed labels, the head registry and the world-change prompt to the
        // joining player.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            StoryDialogs.onJoin(handler.getPlayer());
            StoryTriggerEngine.onJoin(handler.getPlayer());
            Quests.onJoin(handler.getPlayer());
            BedLabels.sendAll(handler.getPlayer());
            // push the head registry right away
            NpcHeads.send(handler.getPlayer());
            WorldChanges.prompt(handler.getPlayer());
        });
        //after a respawn or world change the player is a fresh entity, so re-push
        //the labels
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                BedLabels.sendAll(newPlayer));
        // A dimension change needs the same re-push as a respawn, for the same reason.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, dest) ->
                BedLabels.sendAll(player));

        // Pairs with the first three join calls, giving the same subsystems a chance to react when
        // the player leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            StoryDialogs.onDisconnect(handler.getPlayer());
            StoryTriggerEngine.onDisconnect(handler.getPlayer());
            Quests.onDisconnect(handler.getPlayer());
        });

        // Fabric calls listeners of one event in registration order, so the config is loaded
        // before RelationshipEvents starts, and StructurePlacements is cleared last. The config is
        // set back to null when the server stops, so each server start loads it again.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> StoryConfig.load());
        ServerLifecycleEvents.SERVER_STARTING.register(RelationshipEvents::start);
        // On a failed reload nothing is re-pushed or logged. On success, the same two checks as at
        // server start run again, so problems in the reloaded data are reported too.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            if (success) {
                //data packs may change the heads, so re-push them
                //to everyone still in the game
                NpcHeads.sendAll(server);
                DownedChecks.logAll(server.registryAccess());
                StoryValidation.logAll(server.registryAccess(), server.reloadableRegistries().lookup());
            }
        });
        // These run in registration order once the server has fully started: world changes, then
        // the downed-form and validation logs, then revivals.
        ServerLifecycleEvents.SERVER_STARTED.register(WorldChanges::onServerStarted);
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                DownedChecks.logAll(server.registryAccess()));
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                StoryValidation.logAll(server.registryAccess(), server.reloadableRegistries().lookup()));
        ServerLifecycleEvents.SERVER_STARTED.register(Revivals::onServerStarted);
        //reset all static story state when the server stops
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // SERVER_STOPPED fires after ticking has ended, so no tick handler below can run
            // against the state cleared here.
            Revivals.clear();
            Blame.clear();
            RelationshipEvents.stop();
            NpcSpawner.clear();
            StoryDialogs.clearSessions();
            StoryTriggerEngine.clear();
            Quests.clear();
            // Senders are reset to null here; this initializer never sets them, so they are set
            // outside it.
            QuestJournal.setSender(null);
            BedLabels.setSender(null);
            NpcHeads.setSender(null);
            HomeLogic.setNightOverride(null);
            Shrines.clear();
            Dawn.clear();
            Rituals.clear();
            LostBodies.clear();
            Visits.clear();
            VesselItems.clear();
            WispCompanions.clear();
            FormRecovery.clear();
            Conversations.clear();
            HomeRooms.clear();
            StoryConfig.set(null);
        });
        // End-of-tick handlers run after every server tick in registration order: triggers,
        // quests, lost bodies, dawn, relations, visits, followers, structure placements,
        // conversations, wisps, form recovery, revivals, blame, the vessel refresh, then home
        // rooms.
        ServerTickEvents.END_SERVER_TICK.register(StoryTriggerEngine::tick);
        ServerTickEvents.END_SERVER_TICK.register(Quests::tick);
        ServerTickEvents.END_SERVER_TICK.register(LostBodies::tick);
        ServerTickEvents.END_SERVER_TICK.register(Dawn::tick);
        ServerTickEvents.END_SERVER_TICK.register(InitialRelations::tick);
        ServerTickEvents.END_SERVER_TICK.register(Visits::tick);
        ServerTickEvents.END_SERVER_TICK.register(NpcFollowers::tick);
        // Unlike the other subsystems, structure placements are cleared when a server starts, not
        // in the stop handler.
        ServerLifecycleEvents.SERVER_STARTING.register(server ->
                StructurePlacements.clear());
        ServerTickEvents.END_SERVER_TICK.register(StructurePlacements::tick);
        ServerTickEvents.END_SERVER_TICK.register(Conversations::tick);
        ServerTickEvents.END_SERVER_TICK.register(WispCompanions::tick);
        ServerTickEvents.END_SERVER_TICK.register(FormRecovery::tick);
        //a vessel item removed by any path (despawn, lava, pickup, ...) is
        //handed to form recovery
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // ENTITY_UNLOAD also fires when an item is unloaded with its chunk, not only when it
            // is destroyed or picked up. Only vessel items reach form recovery; every other entity
            // is ignored.
            if (entity instanceof ItemEntity item && VesselItems.isVessel(item.getItem()))
                FormRecovery.onItemRemoved(item);
        });
        ServerTickEvents.END_SERVER_TICK.register(Revivals::tick);
        ServerTickEvents.END_SERVER_TICK.register(Blame::tick);
        // UseBlockCallback fires on client and server alike; the casts limit Blame to the server
        // side. Returning PASS lets later listeners and normal block use go ahead, so the
        // interaction is only observed, never cancelled.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (player instanceof ServerPlayer sp && world instanceof ServerLevel level)
                Blame.onUseBlock(sp, level, hand, hit);
            return InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Blame.onUseEntity takes no level, so a side check replaces the ServerLevel cast used
            // for blocks.
            if (player instanceof ServerPlayer sp && !world.isClientSide())
                Blame.onUseEntity(sp, entity, hand);
            return InteractionResult.PASS;
        });
        //refresh the faded look of carried vessels every 40 ticks
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // With 40 ticks equal to two seconds at the normal 20 ticks per second, ticks 40, 80
            // and 120 run the refresh, while ticks 41 to 79 return here.
            if (server.getTickCount() % 40 != 0) return;
            for (var player : server.getPlayerList().getPlayers())
                VesselItems.refreshFaded(player);
        });
        ServerTickEvents.END_SERVER_TICK.register(HomeRooms::tick);
        // A second use-block listener. Because the first one always returns PASS, this one runs
        // for every server-side block use, after Blame. The clicked position comes from the hit
        // result.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (player instanceof ServerPlayer sp && world instanceof ServerLevel level)
                HomeRooms.onUse(level, sp, hit.getBlockPos());
            return InteractionResult.PASS;
        });
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            // Returning false from BEFORE cancels the break. Breaks not made by a server player in
            // a server level always go ahead; otherwise HomeRooms.onBreak decides.
            if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return true;
            return HomeRooms.onBreak(sl, sp, pos, state);
        });
        // AFTER runs only once the block is gone. The trigger engine sees each break by a server
        // player, and HomeLogic sees it only when the level is a ServerLevel.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            if (player instanceof ServerPlayer sp) {
                StoryTriggerEngine.onBlockMined(sp, pos, state);
                if (level instanceof ServerLevel sl) HomeLogic.onBlockBroken(sl, sp, pos, state);
            }
        });
        // Fabric fires this callback whenever the command dispatcher is built; registryAccess and
        // environment are not used.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> StoryCommands.register(dispatcher));
    }
}
