// Stand-in for Minecraft (not served from Maven Central): the client's injection points, through which the real host fires the
// Fabric API client events (mixins into the game client). The Fabric API stand-in adds its listeners here; the stand-in client
// (net.minecraft.client.Minecraft) calls them at the moments the real game does.
package net.minecraft.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

public final class ClientHooks {
    /** After each client tick (Fabric: ClientTickEvents.END_CLIENT_TICK). */
    public static final List<Consumer<Minecraft>> END_CLIENT_TICK = new CopyOnWriteArrayList<>();
    /** The client joined a world (Fabric: ClientPlayConnectionEvents.JOIN). */
    public static final List<BiConsumer<ClientPacketListener, Minecraft>> JOIN = new CopyOnWriteArrayList<>();
    /** The client left its world (Fabric: ClientPlayConnectionEvents.DISCONNECT). */
    public static final List<BiConsumer<ClientPacketListener, Minecraft>> DISCONNECT = new CopyOnWriteArrayList<>();
    /** While a frame collects what the level draws (Fabric: LevelRenderEvents.COLLECT_SUBMITS). */
    public static final List<Consumer<LevelFrame>> COLLECT_SUBMITS = new CopyOnWriteArrayList<>();
    /** The HUD layers in drawing order: the game's own (which draw nothing here), then those attached by mods. */
    public static final List<HudLayer> HUD_LAYERS = new ArrayList<>(List.of(
            vanilla("hotbar"), vanilla("crosshair"), vanilla("chat"), vanilla("subtitles")));
    /** What reloads with the client's resources (Fabric: ResourceLoader of CLIENT_RESOURCES). */
    public static final List<net.minecraft.server.packs.resources.PreparableReloadListener> RESOURCE_RELOAD = new CopyOnWriteArrayList<>();
    /** The key mappings that mods registered; the options list them after the game's own. */
    public static final List<KeyMapping> KEY_MAPPINGS = new CopyOnWriteArrayList<>();
    /** Entity renderer providers by entity type and particle providers by particle type, as registered. */
    public static final Map<Object, Object> ENTITY_RENDERERS = new HashMap<>();
    public static final Map<Object, Object> PARTICLE_PROVIDERS = new HashMap<>();
    /** Model layer definitions by layer and fluid models by fluid, as registered. */
    public static final Map<net.minecraft.client.model.geom.ModelLayerLocation, java.util.function.Supplier<net.minecraft.client.model.geom.builders.LayerDefinition>> MODEL_LAYERS = new HashMap<>();
    public static final Map<Object, net.minecraft.client.renderer.block.FluidModel.Unbaked> FLUID_MODELS = new HashMap<>();

    private ClientHooks() {
    }

    /** One HUD layer: its id and what it draws. */
    public record HudLayer(Identifier id, LayerRenderer renderer) {
    }

    @FunctionalInterface
    public interface LayerRenderer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    /** What a level frame hands to its listeners. */
    public record LevelFrame(net.minecraft.client.renderer.state.level.LevelRenderState levelState,
                             com.mojang.blaze3d.vertex.PoseStack poseStack,
                             net.minecraft.client.renderer.SubmitNodeCollector submitNodeCollector) {
    }

    /** Inserts a layer right after the layer with the given id (at the end if there is none). */
    public static void attachLayerAfter(Identifier after, HudLayer layer) {
        for (int i = 0; i < HUD_LAYERS.size(); i++) {
            if (HUD_LAYERS.get(i).id().equals(after)) {
                HUD_LAYERS.add(i + 1, layer);
                return;
            }
        }
        HUD_LAYERS.add(layer);
    }

    private static HudLayer vanilla(String path) {
        return new HudLayer(Identifier.withDefaultNamespace(path), (graphics, deltaTracker) -> {
        });
    }
}
