/*
 * Sets up the story feature on the client once at startup. Each server-to-client payload type gets
 * a global receiver that passes it to a client-side holder for dialogs, speech, bed labels,
 * relationship popups and bar, NPC heads or the journal. Several of these holders are then
 * advanced by end-of-tick callbacks and drawn as HUD elements or during level rendering. Join and
 * disconnect events clear most holders so one server's state does not carry into the next session.
 * Particle providers and entity renderers are registered last, after model and texture setup.
 */
package de.seltavel.wover.entrypoint.client;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryEntities;
import de.seltavel.wover.story.api.StoryParticles;
import de.seltavel.wover.story.impl.StoryValidation;
import de.seltavel.wover.story.impl.client.ClientBedLabels;
import de.seltavel.wover.story.impl.client.ClientDialogs;
import de.seltavel.wover.story.impl.client.ClientJournal;
import de.seltavel.wover.story.impl.client.ClientNpcHeads;
import de.seltavel.wover.story.impl.client.ClientRelationshipBar;
import de.seltavel.wover.story.impl.client.ClientRelationshipPopups;
import de.seltavel.wover.story.impl.client.ClientSpeech;
import de.seltavel.wover.story.impl.client.model.NpcModels;
import de.seltavel.wover.story.impl.client.model.StoryNpcRenderer;
import de.seltavel.wover.story.impl.client.model.StoryWispRenderer;
import de.seltavel.wover.story.impl.client.model.WispTextures;
import de.seltavel.wover.story.impl.client.particle.FeelingParticle;
import de.seltavel.wover.story.impl.net.BedClaimsPayload;
import de.seltavel.wover.story.impl.net.DialogEndPayload;
import de.seltavel.wover.story.impl.net.ItemToastPayload;
import de.seltavel.wover.story.impl.net.JournalPayload;
import de.seltavel.wover.story.impl.net.NpcHeadsPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;
import de.seltavel.wover.story.impl.net.RelationshipBarPayload;
import de.seltavel.wover.story.impl.net.RelationshipPayload;
import de.seltavel.wover.story.impl.net.RevivalFireworkPayload;
import de.seltavel.wover.story.impl.net.SpeechPayload;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.server.IntegratedServer;

@Environment(EnvType.CLIENT)
public class LibWoverStoryClient implements ClientModInitializer {

    /**
     * Fabric calls this once for client entrypoints, so every receiver and listener below is
     * registered exactly once per game launch.
     */
    @Override
    public void onInitializeClient() {
        // Incoming dialogs are queued instead of shown at once; ClientDialogs.tick, registered
        // further down, runs every client tick.
        ClientPlayNetworking.registerGlobalReceiver(
                OpenDialogPayload.TYPE,
                (payload, context) -> ClientDialogs.enqueue(payload)
        );

        // The end message carries only a session value, and that value is what ClientDialogs.ended
        // uses to match the dialog being closed.
        ClientPlayNetworking.registerGlobalReceiver(
                DialogEndPayload.TYPE,
                (payload, context) -> ClientDialogs.ended(payload.session())
        );

        ClientPlayNetworking.registerGlobalReceiver(
                SpeechPayload.TYPE,
                (payload, context) -> ClientSpeech.receive(payload)
        );

        ClientPlayNetworking.registerGlobalReceiver(
                BedClaimsPayload.TYPE,
                (payload, context) -> ClientBedLabels.receive(payload)
        );

        ClientPlayNetworking.registerGlobalReceiver(
                RelationshipPayload.TYPE,
                (payload, context) -> ClientRelationshipPopups.receive(payload)
        );

        // Item toasts go to the same popup holder as relationship changes, so both kinds are drawn
        // by the one HUD element attached below.
        ClientPlayNetworking.registerGlobalReceiver(
                ItemToastPayload.TYPE,
                (payload, context) -> ClientRelationshipPopups.receiveItem(payload)
        );

        ClientPlayNetworking.registerGlobalReceiver(
                RevivalFireworkPayload.TYPE,
                (payload, context) -> {
                    // The client has no level while no world is loaded, so a firework packet that
                    // arrives then is dropped instead of failing.
                    if (context.client().level != null) {
                        // The burst is spawned at the payload's position with zero starting
                        // velocity, and the payload's single explosion is wrapped in a one-element
                        // list.
                        context.client().level.createFireworks(
                                payload.x(), payload.y(), payload.z(),
                                0, 0, 0,
                                List.of(payload.explosion()),
                                true
                        );
                    }
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                RelationshipBarPayload.TYPE,
                (payload, context) -> ClientRelationshipBar.receive(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                NpcHeadsPayload.TYPE,
                (payload, context) -> ClientNpcHeads.receive(payload)
        );
        ClientPlayNetworking.registerGlobalReceiver(
                JournalPayload.TYPE,
                (payload, context) -> ClientJournal.receive(payload)
        );
        // The journal is set up before its tick handler is registered, so its first tick already
        // finds it initialized.
        ClientJournal.initialize();
        ClientTickEvents.END_CLIENT_TICK
                .register(ClientJournal::tick);
        // Anchoring after the vanilla subtitles layer places the popups in that HUD slot; the
        // relationship bar below is anchored after the crosshair instead.
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.SUBTITLES,
                LibWoverStory.C.id("relationship_popups"),
                ClientRelationshipPopups::render
        );
        ClientTickEvents.END_CLIENT_TICK
                .register(ClientRelationshipBar::tick);
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.CROSSHAIR,
                LibWoverStory.C.id("relationship_bar"),
                ClientRelationshipBar::render
        );
        // Bed claim labels are drawn in the world, not on the HUD.
        LevelRenderEvents.COLLECT_SUBMITS.register(ClientBedLabels::render);

        // Drop stale client-side UI when the connection changes.
        ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) -> {
                    // Five holders are reset on join, but not NPC heads, which are cleared only on
                    // disconnect; the journal is cleared in neither handler.
                    ClientDialogs.clear();
                    ClientSpeech.clear();
                    ClientBedLabels.clear();
                    ClientRelationshipPopups.clear();
                    ClientRelationshipBar.clear();
                    // Singleplayer only: the server's registries are reachable
                    // here, so referenced assets can be checked against the
                    // client's resources.
                    IntegratedServer server = client.getSingleplayerServer();
                    // On a remote server getSingleplayerServer gives null, so the asset check runs
                    // only in singleplayer.
                    if (server != null) {
                        // A referenced id counts as present when the client's resource manager can
                        // resolve it to a resource; the rest is left to StoryValidation.
                        StoryValidation.logMissingAssets(server.registryAccess(),
                                id -> client.getResourceManager().getResource(id).isPresent());
                    }
                });
        ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> {
                    // Disconnect clears the same holders as join plus NPC heads, so nothing shown
                    // for the old server stays on screen after leaving.
                    ClientNpcHeads.clear();
                    ClientDialogs.clear();
                    ClientSpeech.clear();
                    ClientBedLabels.clear();
                    ClientRelationshipPopups.clear();
                    ClientRelationshipBar.clear();
                });

        ClientTickEvents.END_CLIENT_TICK
                .register(ClientDialogs::tick);

        // Feeling particles: one provider for both types.
        ParticleProviderRegistry.getInstance().register(
                StoryParticles.SMILEY,
                FeelingParticle.Provider::new
        );
        ParticleProviderRegistry.getInstance().register(
                StoryParticles.SAD_SMILEY,
                FeelingParticle.Provider::new
        );

        // Models and wisp textures are prepared before the renderers are registered; the registry
        // stores only constructor references, and the renderers are built from them later.
        NpcModels.initialize();
        WispTextures.initialize();
        EntityRendererRegistry.register(
                StoryEntities.STORY_NPC,
                StoryNpcRenderer::new
        );
        EntityRendererRegistry.register(
                StoryEntities.STORY_WISP,
                StoryWispRenderer::new
        );
    }
}
