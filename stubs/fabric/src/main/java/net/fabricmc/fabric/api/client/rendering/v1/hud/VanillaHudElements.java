// Stand-in for the Fabric API (not served from Maven Central): the ids of the game's own HUD elements.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    public static final Identifier SUBTITLES = Identifier.withDefaultNamespace("subtitles");

    private VanillaHudElements() {
    }
}
