// Stand-in for Minecraft (not served from Maven Central): the skin a player has without one of their own.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final Identifier DEFAULT = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    private DefaultPlayerSkin() {
    }

    public static Identifier getDefaultTexture() {
        return DEFAULT;
    }

    public static PlayerSkin get(UUID id) {
        return new PlayerSkin(DEFAULT, false);
    }
}
