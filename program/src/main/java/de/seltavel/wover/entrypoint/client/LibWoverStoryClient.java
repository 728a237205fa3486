/*
 * Wires up the story module on the client. At start it reads both story configs. It then binds the
 * story network payloads to handlers that feed client-side stores such as dialogs, speech, bed
 * labels, relationship popups, bar and values, NPC heads, quest markers, the journal and the
 * compass. Several stores get per-tick callbacks, some are drawn through HUD layers or level
 * render events, and most are cleared on join and disconnect so one connection's state does not
 * show in the next. It ends by registering particle providers and the NPC and wisp entity
 * renderers.
 */
package de.seltavel.wover.entrypoint.client;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.StoryConfig;
import de.seltavel.wover.story.impl.client.ClientBedLabels;
import de.seltavel.wover.story.impl.client.ClientDialogs;
import de.seltavel.wover.story.impl.client.ClientJournal;
import de.seltavel.wover.story.impl.client.ClientNpcHeads;
import de.seltavel.wover.story.impl.client.ClientQuestMarkers;
import de.seltavel.wover.story.impl.client.ClientRelationshipBar;
import de.seltavel.wover.story.impl.client.ClientRelationshipPopups;
import de.seltavel.wover.story.impl.client.ClientRelationshipValues;
import de.seltavel.wover.story.impl.client.ClientSpeech;
import de.seltavel.wover.story.impl.client.ClientWind;
import de.seltavel.wover.story.impl.client.StoryClientConfig;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.loader.api.WunderClientInitializer;
import de.seltavel.wunderlib.loader.api.client.ClientPlayConnectionEvents;
import de.seltavel.wunderlib.loader.api.client.ClientRegistries;
import de.seltavel.wunderlib.loader.api.client.ClientTickEvents;
import de.seltavel.wunderlib.loader.api.client.HudLayers;
import de.seltavel.wunderlib.network.ClientNetworkRegistry;
import de.seltavel.wunderlib.network.ExecutionPhase;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Registers the client-side handlers for the story module's network
 * payloads and adds the HUD overlays.
 */
@Environment(EnvType.CLIENT)
public class LibWoverStoryClient implements WunderClientInitializer {
    /**
     * Every handler below uses ExecutionPhase.GAME_THREAD, so the stores they fill are updated on
     * the game thread, where the tick and render callbacks registered below also read them.
     */
    @Override
    public void onInitializeClient() {
        // The story's config files are read at the start, so wover's config screen lists them before a world.
        StoryClientConfig.get();
        StoryConfig.load();
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.OPEN_DIALOG, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientDialogs.enqueue(payload)
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.DIALOG_END, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientDialogs.ended(payload.session())
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.SPEECH, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientSpeech.receive(payload)
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.BED_CLAIMS, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientBedLabels.receive(payload)
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.RELATIONSHIP, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientRelationshipPopups.receive(payload)
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.ITEM_TOAST, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientRelationshipPopups.receiveItem(payload)
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.REVIVAL_FIREWORK, ExecutionPhase.GAME_THREAD,
                (payload, context) -> {
                    // A firework payload can arrive while no client level is loaded, and the null
                    // check skips it then instead of failing on the level call.
                    if (context.client().level != null) {
                        // The firework is spawned at the payload position with zero velocity and a
                        // one-element explosion list built from the payload.
                        context.client().level.createFireworks(
                                payload.x(), payload.y(), payload.z(), 0.0D, 0.0D, 0.0D,
                                List.of(payload.explosion()), true
                        );
                    }
                }
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.RELATIONSHIP_BAR, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> {
                    // One relationship bar payload feeds two stores: the bar that is ticked and
                    // drawn, and the relationship values.
                    ClientRelationshipBar.receive(payload);
                    ClientRelationshipValues.receive(payload);
                }
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.NPC_HEADS, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientNpcHeads.receive(payload)
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.QUEST_MARKERS, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientQuestMarkers.receive(payload)
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.JOURNAL, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientJournal.receive(payload)
        );
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.ENTANGLED_COMPASS, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> de.seltavel.wover.story.impl.client.ClientEntangledCompass.receive(payload)
        );
        // Quest reminders and journal updates both go to ClientJournal, through remind and receive
        // respectively.
        ClientNetworkRegistry.addClientHandler(
                StoryMessages.QUEST_REMINDER, ExecutionPhase.GAME_THREAD,
                (payload, ignored) -> ClientJournal.remind(payload)
        );
        // The journal is initialized before its tick callback is registered.
        ClientJournal.initialize();
        ClientTickEvents.END_CLIENT_TICK.register(ClientJournal::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientWind::tick);

        // Relationship popups are drawn as a HUD layer placed after subtitles, with a layer id
        // from LibWoverStory's ModCore.
        HudLayers.attachLayerAfter(
                HudLayers.SUBTITLES,
                LibWoverStory.C.id("relationship_popups"),
                ClientRelationshipPopups::render
        );
        // The relationship bar gets both a tick callback and a HUD layer placed after the
        // crosshair.
        ClientTickEvents.END_CLIENT_TICK.register(ClientRelationshipBar::tick);
        HudLayers.attachLayerAfter(
                HudLayers.CROSSHAIR,
                LibWoverStory.C.id("relationship_bar"),
                ClientRelationshipBar::render
        );
        // Bed labels and quest markers are drawn in the world through the level render submit
        // event rather than on the HUD.
        de.seltavel.wunderlib.loader.api.client.LevelRenderEvents.COLLECT_SUBMITS.register(ClientBedLabels::render);
        de.seltavel.wunderlib.loader.api.client.LevelRenderEvents.COLLECT_SUBMITS.register(ClientQuestMarkers::render);
        // On join, seven stores are reset so nothing from an earlier connection is shown. NPC
        // heads and inline items are cleared only on disconnect, and the journal in neither.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ClientDialogs.clear();
            ClientSpeech.clear();
            ClientBedLabels.clear();
            ClientRelationshipPopups.clear();
            ClientRelationshipBar.clear();
            ClientRelationshipValues.clear();
            ClientQuestMarkers.clear();
            // getSingleplayerServer is non-null only when the client runs its own server, so the
            // missing asset check happens for singleplayer worlds and is skipped on remote
            // servers.
            var server = client.getSingleplayerServer();
            if (server != null) {
                // The predicate reports an id as present when the client resource manager finds a
                // resource for it.
                de.seltavel.wover.story.impl.StoryValidation.logMissingAssets(
                        server.registryAccess(),
                        id -> client.getResourceManager().getResource(id).isPresent()
                );
            }
        });
        // Disconnect clears the same seven stores as join, plus NPC heads and inline items.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClientNpcHeads.clear();
            ClientDialogs.clear();
            ClientSpeech.clear();
            ClientBedLabels.clear();
            ClientRelationshipPopups.clear();
            ClientRelationshipBar.clear();
            ClientRelationshipValues.clear();
            ClientQuestMarkers.clear();
            de.seltavel.wover.story.impl.client.InlineItems.clear();
        });
        // Dialogs get a per-tick callback alongside the journal, wind and relationship bar ticks
        // registered above.
        ClientTickEvents.END_CLIENT_TICK.register(ClientDialogs::tick);
        // Both feeling particles, SMILEY and SAD_SMILEY, use the same FeelingParticle provider
        // constructor.
        ClientRegistries.registerParticleProvider(
                de.seltavel.wover.story.api.StoryParticles.SMILEY,
                de.seltavel.wover.story.impl.client.particle.FeelingParticle.Provider::new
        );
        ClientRegistries.registerParticleProvider(
                de.seltavel.wover.story.api.StoryParticles.SAD_SMILEY,
                de.seltavel.wover.story.impl.client.particle.FeelingParticle.Provider::new
        );
        // NPC models and wisp textures are initialized before the NPC and wisp entity renderers
        // are registered.
        de.seltavel.wover.story.impl.client.model.NpcModels.initialize();
        de.seltavel.wover.story.impl.client.model.WispTextures.initialize();
        ClientRegistries.registerEntityRenderer(
                de.seltavel.wover.story.api.StoryEntities.STORY_NPC,
                de.seltavel.wover.story.impl.client.model.StoryNpcRenderer::new
        );
        ClientRegistries.registerEntityRenderer(
                de.seltavel.wover.story.api.StoryEntities.STORY_WISP,
                de.seltavel.wover.story.impl.client.model.StoryWispRenderer::new
        );
    }
}
