// Stand-in for the Fabric API (not served from Maven Central): adds HUD elements to the stand-in client's layers
// (net.minecraft.standin.ClientHooks.HUD_LAYERS), which it draws in order each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;
import net.minecraft.standin.ClientHooks;

public final class HudElementRegistry {
    private HudElementRegistry() {
    }

    /** Draws the element right after the element with the id {@code after}. */
    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        ClientHooks.attachLayerAfter(after, new ClientHooks.HudLayer(id, element::render));
    }
}
