// Stand-in for Minecraft (not served from Maven Central): a player in the client's tab list: their id and skin.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final UUID id;

    public PlayerInfo(UUID id, String name) {
        this.id = id;
    }

    /** The stand-in has no skin server: every player wears the default skin of their id. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(id);
    }
}
