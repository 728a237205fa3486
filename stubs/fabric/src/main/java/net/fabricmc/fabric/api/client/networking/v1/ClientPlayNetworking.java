// Stand-in for the Fabric API (not served from Maven Central): the client's play-phase receivers. The stand-in's client runs in
// the server's process: ServerPlayNetworking.send hands payloads to these receivers. The client sends on its connection
// (Minecraft.getConnection(), once it joined a world), which hands the payload to its player's connection on the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** @return false if the type already had a receiver */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the client is connected and the server reads payloads of the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connection() != null && PayloadTypeRegistry.serverboundPlay().isRegistered(type);
    }

    public static void send(CustomPacketPayload payload) {
        if (!canSend(payload.type())) throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected, or the server does not read it");
        connection().send(payload);
    }

    private static ClientPacketListener connection() {
        return Minecraft.getInstance() == null ? null : Minecraft.getInstance().getConnection();
    }

    /** Hands a payload from the server to the receiver of its type; false if it has none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, Minecraft::getInstance);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What the client handler gets besides the payload: the client. */
    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
