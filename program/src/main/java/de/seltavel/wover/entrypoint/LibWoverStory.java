/*
 * Boots the story module: it initializes the story registries and content types, then wires story
 * logic into the loader's events. Client packets go to story handlers, and player join, respawn,
 * level change and disconnect feed per-player state. Server start loads the config and runs
 * validation and checks, which each successful data-pack reload repeats. End-of-tick callbacks
 * drive the running systems, and block use, entity use and block breaking feed blame, home rooms
 * and triggers. The SERVER_STOPPED handler clears the static state these classes keep, so none of
 * it reaches the next server.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryEntities;
import de.seltavel.wover.story.api.StoryParticles;
import de.seltavel.wover.story.impl.BeautyRuleSetsImpl;
import de.seltavel.wover.story.impl.BedLabels;
import de.seltavel.wover.story.impl.Blame;
import de.seltavel.wover.story.impl.ButtonRegistryImpl;
import de.seltavel.wover.story.impl.Conversations;
import de.seltavel.wover.story.impl.Dawn;
import de.seltavel.wover.story.impl.DownedChecks;
import de.seltavel.wover.story.impl.DownedFormRegistryImpl;
import de.seltavel.wover.story.impl.EntangledCompasses;
import de.seltavel.wover.story.impl.ExtensionViews;
import de.seltavel.wover.story.impl.FormRecovery;
import de.seltavel.wover.story.impl.HomeBeautyRuleRegistryImpl;
import de.seltavel.wover.story.impl.HomeLogic;
import de.seltavel.wover.story.impl.InitialRelations;
import de.seltavel.wover.story.impl.Invitations;
import de.seltavel.wover.story.impl.LostBodies;
import de.seltavel.wover.story.impl.NpcCompanionRegistryImpl;
import de.seltavel.wover.story.impl.NpcFollowers;
import de.seltavel.wover.story.impl.NpcGiftRegistryImpl;
import de.seltavel.wover.story.impl.NpcHeads;
import de.seltavel.wover.story.impl.NpcRegistryImpl;
import de.seltavel.wover.story.impl.NpcRelationshipRegistryImpl;
import de.seltavel.wover.story.impl.NpcSpawnLocationRegistryImpl;
import de.seltavel.wover.story.impl.NpcSpeechRegistryImpl;
import de.seltavel.wover.story.impl.NpcTradeRegistryImpl;
import de.seltavel.wover.story.impl.QuestJournal;
import de.seltavel.wover.story.impl.QuestMarkers;
import de.seltavel.wover.story.impl.QuestRegistryImpl;
import de.seltavel.wover.story.impl.Quests;
import de.seltavel.wover.story.impl.RelationshipBars;
import de.seltavel.wover.story.impl.RelationshipEvents;
import de.seltavel.wover.story.impl.Revivals;
import de.seltavel.wover.story.impl.Rituals;
import de.seltavel.wover.story.impl.ScreenRegistryImpl;
import de.seltavel.wover.story.impl.Shrines;
import de.seltavel.wover.story.impl.StoryAddons;
import de.seltavel.wover.story.impl.StoryAltarPoi;
import de.seltavel.wover.story.impl.StoryChecks;
import de.seltavel.wover.story.impl.StoryCommands;
import de.seltavel.wover.story.impl.StoryConditions;
import de.seltavel.wover.story.impl.StoryConfig;
import de.seltavel.wover.story.impl.StoryDialogs;
import de.seltavel.wover.story.impl.StoryEffectRegistryImpl;
import de.seltavel.wover.story.impl.StoryTriggerEngine;
import de.seltavel.wover.story.impl.StoryTriggerRegistryImpl;
import de.seltavel.wover.story.impl.StoryValidation;
import de.seltavel.wover.story.impl.StructurePlacements;
import de.seltavel.wover.story.impl.TradeOfferRegistryImpl;
import de.seltavel.wover.story.impl.TradeTableRegistryImpl;
import de.seltavel.wover.story.impl.VesselItems;
import de.seltavel.wover.story.impl.Visits;
import de.seltavel.wover.story.impl.WispCompanions;
import de.seltavel.wover.story.impl.WorldChanges;
import de.seltavel.wover.story.impl.block.StoryBlocks;
import de.seltavel.wover.story.impl.home.HomeRooms;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wover.story.impl.spawn.NpcSpawner;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;
import de.seltavel.wunderlib.loader.api.event.CommandRegistrationCallback;
import de.seltavel.wunderlib.loader.api.event.PlayerBlockBreakEvents;
import de.seltavel.wunderlib.loader.api.event.ServerEntityEvents;
import de.seltavel.wunderlib.loader.api.event.ServerLifecycleEvents;
import de.seltavel.wunderlib.loader.api.event.ServerPlayConnectionEvents;
import de.seltavel.wunderlib.loader.api.event.ServerPlayerEvents;
import de.seltavel.wunderlib.loader.api.event.ServerTickEvents;
import de.seltavel.wunderlib.loader.api.event.UseBlockCallback;
import de.seltavel.wunderlib.loader.api.event.UseEntityCallback;
import de.seltavel.wunderlib.network.ExecutionPhase;
import de.seltavel.wunderlib.network.NetworkRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;

public class LibWoverStory implements WunderInitializer {
    public static final ModCore C = ModCore.create("wover-story", "wover");

    @Override
    public void onInitialize() {
        // The story registries are set up first, before the content types below and before any
        // network handler or event listener in this method is registered.
        StoryTriggerRegistryImpl.initialize();
        StoryEffectRegistryImpl.initialize();
        DownedFormRegistryImpl.initialize();
        NpcSpawnLocationRegistryImpl.initialize();
        ScreenRegistryImpl.initialize();
        ButtonRegistryImpl.initialize();
        NpcSpeechRegistryImpl.initialize();
        NpcGiftRegistryImpl.initialize();
        NpcTradeRegistryImpl.initialize();
        TradeOfferRegistryImpl.initialize();
        NpcRelationshipRegistryImpl.initialize();
        NpcCompanionRegistryImpl.initialize();
        HomeBeautyRuleRegistryImpl.initialize();
        QuestRegistryImpl.initialize();
        TradeTableRegistryImpl.initialize();
        BeautyRuleSetsImpl.initialize();
        NpcRegistryImpl.initialize();
        // Content types follow the registries: conditions, criteria, entities, particles, data
        // components, blocks and the altar point of interest.
        StoryConditions.initialize();
        StoryCriteria.initialize();
        StoryEntities.initialize();
        StoryParticles.initialize();
        StoryDataComponents.initialize();
        StoryBlocks.initialize();
        StoryAltarPoi.register();
        // Message types are initialized before the handlers below, each of which names a
        // StoryMessages payload type.
        StoryMessages.initialize();
        // Each client-to-server handler is bound to ExecutionPhase.GAME_THREAD and passes the
        // player from the context, so the story classes act for whoever sent the packet.
        NetworkRegistry.addServerHandler(
                StoryMessages.RELATIONSHIP_BAR_REQUEST, ExecutionPhase.GAME_THREAD,
                (payload, context) -> RelationshipBars.request(
                        context.player(), payload.npc()
                )
        );
        // The journal request ignores its payload and only opens the journal for the sender.
        NetworkRegistry.addServerHandler(
                StoryMessages.JOURNAL_REQUEST, ExecutionPhase.GAME_THREAD,
                (payload, context) -> QuestJournal.open(context.player())
        );
        NetworkRegistry.addServerHandler(
                StoryMessages.ENTANGLED_COMPASS_SELECT, ExecutionPhase.GAME_THREAD,
                (payload, context) -> EntangledCompasses.onSelect(context.player(), payload)
        );
        // Dialog results and page changes both go to StoryDialogs with the whole payload.
        NetworkRegistry.addServerHandler(
                StoryMessages.DIALOG_RESULT, ExecutionPhase.GAME_THREAD,
                (payload, context) -> StoryDialogs.onResult(context.player(), payload)
        );
        NetworkRegistry.addServerHandler(
                StoryMessages.DIALOG_PAGE, ExecutionPhase.GAME_THREAD,
                (payload, context) -> StoryDialogs.onPage(context.player(), payload)
        );
        // On join, each system here receives the new player in turn: dialog, trigger and quest
        // state, then bed labels, NPC heads, the world-change prompt, a journal reminder and quest
        // markers.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            StoryDialogs.onJoin(handler.getPlayer());
            StoryTriggerEngine.onJoin(handler.getPlayer());
            Quests.onJoin(handler.getPlayer());
            BedLabels.sendAll(handler.getPlayer());
            NpcHeads.send(handler.getPlayer());
            WorldChanges.prompt(handler.getPlayer());
            QuestJournal.remind(handler.getPlayer());
            QuestMarkers.onJoin(handler.getPlayer());
        });
        // Bed labels go to the new player object after a respawn and to the player after a level
        // change, so labels are sent on join, on respawn and on every dimension change.
        ServerPlayerEvents.AFTER_RESPAWN.register(
                (oldPlayer, newPlayer, alive) -> BedLabels.sendAll(newPlayer)
        );
        ServerPlayerEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
                (player, origin, destination) -> BedLabels.sendAll(player)
        );
        // Disconnect mirrors join only for StoryDialogs, StoryTriggerEngine, Quests and
        // QuestMarkers; bed labels, NPC heads, the world-change prompt and the journal reminder
        // have no per-player teardown here.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            StoryDialogs.onDisconnect(handler.getPlayer());
            StoryTriggerEngine.onDisconnect(handler.getPlayer());
            Quests.onDisconnect(handler.getPlayer());
            QuestMarkers.onDisconnect(handler.getPlayer());
        });
        // The config is loaded at each server start. The stop handler sets it back to null, so a
        // later server in the same process loads it afresh.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> StoryConfig.load());
        // RelationshipEvents is started here and stopped in the SERVER_STOPPED handler.
        ServerLifecycleEvents.SERVER_STARTING.register(RelationshipEvents::start);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            // Extension views are dropped on every reload, even a failed one; the checks below run
            // only when the reload succeeded.
            ExtensionViews.invalidate();
            if (success) {
                // These are the checks the SERVER_STARTED listeners also run, so they run once at
                // start and again after each successful data-pack reload. NPC heads are also sent
                // again through NpcHeads.sendAll.
                NpcHeads.sendAll(server);
                DownedChecks.logAll(server.registryAccess());
                // Validation receives both the server's registry access and the lookup of its
                // reloadable registries.
                StoryValidation.logAll(
                        server.registryAccess(),
                        server.reloadableRegistries().lookup()
                );
                StoryChecks.logAll(server);
                StoryAddons.logMissing(server);
            }
        });
        // Start-up listeners hand the started server to world changes, the downed, validation,
        // story and addon checks, and revivals.
        ServerLifecycleEvents.SERVER_STARTED.register(WorldChanges::onServerStarted);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> DownedChecks.logAll(
                server.registryAccess()
        ));
        ServerLifecycleEvents.SERVER_STARTED.register(server -> StoryValidation.logAll(
                server.registryAccess(),
                server.reloadableRegistries().lookup()
        ));
        ServerLifecycleEvents.SERVER_STARTED.register(StoryChecks::logAll);
        ServerLifecycleEvents.SERVER_STARTED.register(StoryAddons::logMissing);
        ServerLifecycleEvents.SERVER_STARTED.register(Revivals::onServerStarted);
        // Resets the state the story classes keep across ticks and sessions. It clears their
        // stores, sets the quest journal, quest marker, compass, bed label and NPC head senders to
        // null, and drops the config, so nothing carries into the next server started in the same
        // process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ExtensionViews.invalidate();
            Revivals.clear();
            Blame.clear();
            RelationshipEvents.stop();
            NpcSpawner.clear();
            StoryDialogs.clearSessions();
            StoryTriggerEngine.clear();
            Quests.clear();
            QuestJournal.setSender(null);
            QuestMarkers.setSender(null);
            QuestMarkers.clear();
            EntangledCompasses.setSender(null);
            BedLabels.setSender(null);
            NpcHeads.setSender(null);
            // Per-world suppression must not leak into the next world's nights.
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
            // The config is dropped last; the SERVER_STARTING load replaces the null when the next
            // server starts.
            StoryConfig.set(null);
        });

        // End-of-tick listeners drive the running systems; each one receives the server once per
        // tick.
        ServerTickEvents.END_SERVER_TICK.register(StoryTriggerEngine::tick);
        ServerTickEvents.END_SERVER_TICK.register(Quests::tick);
        ServerTickEvents.END_SERVER_TICK.register(QuestMarkers::tick);
        ServerTickEvents.END_SERVER_TICK.register(LostBodies::tick);
        ServerTickEvents.END_SERVER_TICK.register(Dawn::tick);
        ServerTickEvents.END_SERVER_TICK.register(InitialRelations::tick);
        ServerTickEvents.END_SERVER_TICK.register(Visits::tick);
        ServerTickEvents.END_SERVER_TICK.register(NpcFollowers::tick);
        // Structure placements are cleared at server start rather than at stop, so any entry left
        // from an earlier server is gone before the first tick handled here.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> StructurePlacements.clear());
        ServerTickEvents.END_SERVER_TICK.register(StructurePlacements::tick);
        ServerTickEvents.END_SERVER_TICK.register(Conversations::tick);
        ServerTickEvents.END_SERVER_TICK.register(WispCompanions::tick);
        ServerTickEvents.END_SERVER_TICK.register(FormRecovery::tick);
        // Only item entities holding a vessel item reach FormRecovery when they unload; other
        // entities and items are ignored.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof ItemEntity item && VesselItems.isVessel(item.getItem())) {
                FormRecovery.onItemRemoved(item);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(Revivals::tick);
        ServerTickEvents.END_SERVER_TICK.register(Blame::tick);
        // Blame only sees server players in server levels, and returning PASS means this listener
        // never consumes the interaction.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
                Blame.onUseBlock(sp, sl, hand, hit);
            }
            return InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Entity use is filtered by the level's client-side flag instead of a ServerLevel
            // check, and it likewise always passes.
            if (player instanceof ServerPlayer sp && !level.isClientSide()) Blame.onUseEntity(sp, entity, hand);
            return InteractionResult.PASS;
        });
        // Refresh faded vessel items of every online player every 40 ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // At tick count 80, 80 % 40 = 0 and the refresh runs; ticks 81 through 119 return
            // early, so one refresh pass runs per 40 ticks.
            if (server.getTickCount() % 40 != 0) return;
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                VesselItems.refreshFaded(sp);
            }
        });
        // Invitations handles block use through its own method, and that method's
        // InteractionResult becomes this listener's result.
        UseBlockCallback.EVENT.register(Invitations::onUseBlock);
        ServerTickEvents.END_SERVER_TICK.register(HomeRooms::tick);
        // Home rooms receive the clicked block position for every server-side use, and the
        // listener always passes.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
                HomeRooms.onUse(sl, sp, hit.getBlockPos());
            }

            return InteractionResult.PASS;
        });
        // For server players in server levels, HomeRooms.onBreak decides the BEFORE result; any
        // other player or level gets true.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
                return HomeRooms.onBreak(sl, sp, pos, state);
            }

            return true;
        });
        // The trigger engine hears every block a server player breaks, while home logic hears it
        // only in a ServerLevel.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer sp) {
                StoryTriggerEngine.onBlockMined(sp, pos, state);
                if (level instanceof ServerLevel sl) {
                    HomeLogic.onBlockBroken(sl, sp, pos, state);
                }
            }
        });

        // Only the dispatcher is handed on to StoryCommands.register.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) ->
                StoryCommands.register(dispatcher));
    }
}
