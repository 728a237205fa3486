// Stand-in for Minecraft (not served from Maven Central): the client's connection to the server. The stand-in's client runs in the
// server's process: what it sends is handed to its player's connection on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ClientPacketListener {
    private final ServerGamePacketListenerImpl serverConnection;

    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl serverConnection) {
        this.serverConnection = serverConnection;
    }

    /** The player's connection on the server, where what this client sends arrives. */
    public ServerGamePacketListenerImpl serverConnection() {
        return serverConnection;
    }

    /** The player of the id in the tab list: every player on the integrated server. */
    public PlayerInfo getPlayerInfo(java.util.UUID id) {
        var player = serverConnection.getPlayer().getServer().getPlayerList().getPlayer(id);
        return player == null ? null : new PlayerInfo(id, player.getScoreboardName());
    }

    public void send(CustomPacketPayload payload) {
        serverConnection.handleCustomPayload(payload);
    }
}
