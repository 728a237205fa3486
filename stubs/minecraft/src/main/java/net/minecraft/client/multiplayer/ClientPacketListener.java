// Stand-in for Minecraft (not served from Maven Central): the client's connection to the server. The stand-in's client runs in the
// server's process: what it sends is handed to its player's connection on the server when the client ticks (tick()), so an answer
// comes after the send, as over the network.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ClientPacketListener {
    private final ServerGamePacketListenerImpl serverConnection;
    private final List<CustomPacketPayload> unsent = new ArrayList<>();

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
        unsent.add(payload);
    }

    /** Hands what was sent since the last tick to the server, in order. */
    public void tick() {
        List<CustomPacketPayload> sending = List.copyOf(unsent);
        unsent.clear();
        sending.forEach(serverConnection::handleCustomPayload);
    }
}
