/*
 * Registers play payload types with their stream codecs in Fabric's payload type registry and
 * returns handles that the rest of the code uses to send and receive them. A type must be
 * registered before it is sent, checked with canSend or given a handler, since each of those works
 * by the type its handle carries. Clientbound handles go with canSend and sendToClient on the
 * server. Serverbound handles go with sendToServer on the client and with addServerHandler, whose
 * handlers get the payload and a ServerContext wrapping the sending player.
 */
package de.seltavel.wunderlib.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers a mod's play messages and sends them; on Fabric through the Fabric networking API.
 */
public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    public static <P extends CustomPacketPayload> ClientBoundMessage<P> registerClientBound(
            CustomPacketPayload.Type<P> type, StreamCodec<? super RegistryFriendlyByteBuf, P> codec) {
        // The codec reads and writes a RegistryFriendlyByteBuf, so a payload may carry values that
        // refer to registry entries.
        PayloadTypeRegistry.clientboundPlay().register(type, codec);
        return new ClientBoundMessage<>(type);
    }

    public static <P extends CustomPacketPayload> ServerBoundMessage<P> registerServerBound(
            CustomPacketPayload.Type<P> type, StreamCodec<? super RegistryFriendlyByteBuf, P> codec) {
        PayloadTypeRegistry.serverboundPlay().register(type, codec);
        return new ServerBoundMessage<>(type);
    }

    /**
     * Asks Fabric whether this player's connection can take payloads of this type.
     */
    public static boolean canSend(ServerPlayer player, ClientBoundMessage<?> message) {
        return ServerPlayNetworking.canSend(player, message.type());
    }

    public static <P extends CustomPacketPayload> void sendToClient(ServerPlayer player, ClientBoundMessage<P> message, P payload) {
        // The payload's own type picks the channel, so it has to be a type registered as
        // clientbound.
        ServerPlayNetworking.send(player, payload);
    }

    public static <P extends CustomPacketPayload> void sendToServer(ServerBoundMessage<P> message, P payload) {
        ClientPlayNetworking.send(payload);
    }

    /** Runs the handler for every message of the type that a player's client sends. */
    public static <P extends CustomPacketPayload> void addServerHandler(ServerBoundMessage<P> message, ExecutionPhase phase, ServerHandler<P> handler) {
        ServerPlayNetworking.registerGlobalReceiver(message.type(), (payload, context) -> handler.handle(payload, new ServerContext(context.player())));
    }

    @FunctionalInterface
    public interface ServerHandler<P> {
        void handle(P payload, ServerContext context);
    }

    /** The player whose client sent the message. */
    public record ServerContext(ServerPlayer player) {
    }
}
