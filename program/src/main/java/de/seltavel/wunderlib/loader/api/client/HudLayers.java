package de.seltavel.wunderlib.loader.api.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.resources.Identifier;

/**
 * Layers of the HUD; on Fabric the Fabric API's HUD elements.
 */
public final class HudLayers {
    public static final Identifier CROSSHAIR = VanillaHudElements.CROSSHAIR;
    public static final Identifier SUBTITLES = VanillaHudElements.SUBTITLES;

    private HudLayers() {
    }

    /** Draws the layer right after the layer {@code after}. */
    public static void attachLayerAfter(Identifier after, Identifier id, HudElement layer) {
        HudElementRegistry.attachElementAfter(after, id, layer);
    }
}
