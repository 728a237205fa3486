// Stand-in for Minecraft (not served from Maven Central): a player's connection. The stand-in has no network: the payloads sent
// to the player's client that no in-process client handler took are kept here, in order, for whoever reads them, and a payload
// from the player's client is handed in through handleCustomPayload.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Where a payload from a player's client goes (the Fabric API stand-in adds its play receivers here). */
    public static final List<BiConsumer<ServerPlayer, CustomPacketPayload>> CUSTOM_PAYLOAD = new CopyOnWriteArrayList<>();

    public final ServerPlayer player;
    private final List<CustomPacketPayload> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public synchronized void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    /** A payload from the player's client. */
    public void handleCustomPayload(CustomPacketPayload payload) {
        for (BiConsumer<ServerPlayer, CustomPacketPayload> receiver : CUSTOM_PAYLOAD) receiver.accept(player, payload);
    }

    /** The payloads sent so far, oldest first. */
    public synchronized List<CustomPacketPayload> sentPayloads() {
        return List.copyOf(sent);
    }
}
