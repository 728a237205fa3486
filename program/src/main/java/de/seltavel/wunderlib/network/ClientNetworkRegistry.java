package de.seltavel.wunderlib.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The client side of a mod's play messages; on Fabric through the Fabric client networking API.
 */
public final class ClientNetworkRegistry {
    private ClientNetworkRegistry() {
    }

    /** Runs the handler for every message of the type that the server sends. */
    public static <P extends CustomPacketPayload> void addClientHandler(ClientBoundMessage<P> message, ExecutionPhase phase, ClientHandler<P> handler) {
        ClientPlayNetworking.registerGlobalReceiver(message.type(), (payload, context) -> handler.handle(payload, new ClientContext(context.client())));
    }

    public static boolean canSend(ServerBoundMessage<?> message) {
        return ClientPlayNetworking.canSend(message.type());
    }

    @FunctionalInterface
    public interface ClientHandler<P> {
        void handle(P payload, ClientContext context);
    }

    /** What a client handler gets besides the payload: the client. */
    public record ClientContext(Minecraft client) {
    }
}
