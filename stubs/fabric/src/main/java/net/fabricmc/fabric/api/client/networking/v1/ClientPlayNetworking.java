// Stand-in for the Fabric API (not served from Maven Central): the client's play-phase receivers. The stand-in's client runs in
// the server's process: ServerPlayNetworking.send hands payloads to these receivers. It has no connection of its own to send
// on, so canSend is false; a player's payload to the server is handed in through ServerGamePacketListenerImpl.handleCustomPayload.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return false;
    }

    public static void send(CustomPacketPayload payload) {
        throw new IllegalStateException("Cannot send " + payload.type().id() + ": the stand-in's client has no connection to a server");
    }

    /** Hands a payload from the server to the receiver of its type; false if it has none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context() {
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What the client handler gets besides the payload. */
    public interface Context {
    }
}
