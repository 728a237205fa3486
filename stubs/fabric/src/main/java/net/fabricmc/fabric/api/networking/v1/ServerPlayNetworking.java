// Stand-in for the Fabric API (not served from Maven Central): play-phase payloads between the server and its players' clients.
// The stand-in's clients are in-process: a payload sent to a player goes to the client receiver of its type if one is registered,
// otherwise it is kept on the player's connection (ServerGamePacketListenerImpl.sentPayloads()). A payload from a player's client
// (ServerGamePacketListenerImpl.handleCustomPayload) goes to the global receiver of its type.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    static {
        ServerGamePacketListenerImpl.CUSTOM_PAYLOAD.add(ServerPlayNetworking::receive);
    }

    private ServerPlayNetworking() {
    }

    /** @return false if the type already had a receiver */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().isRegistered(type)) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id() + ": the payload type is not registered");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the player's client reads payloads of the type: every registered type, the client being this program. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.clientboundPlay().isRegistered(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().transfer(payload, player.getServer().registryAccess());
        if (!ClientPlayNetworking.receive(received)) player.connection.send(received);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        T received = PayloadTypeRegistry.serverboundPlay().transfer(payload, player.getServer().registryAccess());
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(received, new Context(player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The player whose client sent the payload. */
    public record Context(ServerPlayer player) {
    }
}
