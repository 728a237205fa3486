// Stand-in for the Fabric API (not served from Maven Central): configuration-phase payloads between the server and one joining
// client. The stand-in's client is in-process: a payload goes to its client receiver (ClientConfigurationNetworking), whose
// answers come back to the receivers registered on this connection at the connection's next tick.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private static final Map<ServerConfigurationPacketListenerImpl, Map<Identifier, ConfigurationPacketHandler<?>>> RECEIVERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    static {
        ServerConfigurationPacketListenerImpl.CUSTOM_PAYLOAD_SENT.add(ServerConfigurationNetworking::send);
        ServerConfigurationPacketListenerImpl.CUSTOM_PAYLOAD.add(ServerConfigurationNetworking::receive);
    }

    private ServerConfigurationNetworking() {
    }

    /** @return false if the type already had a receiver on this connection */
    public static <T extends CustomPacketPayload> boolean registerReceiver(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<T> type,
                                                                          ConfigurationPacketHandler<T> receiver) {
        return RECEIVERS.computeIfAbsent(handler, h -> new HashMap<>()).putIfAbsent(type.id(), receiver) == null;
    }

    /** Whether the client reads payloads of the type: it has a receiver for it. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return ClientConfigurationNetworking.hasReceiver(type);
    }

    /** The stand-in reconfigures no connection. */
    public static boolean isReconfiguring(ServerConfigurationPacketListenerImpl handler) {
        return false;
    }

    public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }

    public static void send(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.clientboundConfiguration().transfer(payload, null);
        ClientConfigurationNetworking.receive(received, handler::handleCustomPayload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void receive(ServerConfigurationPacketListenerImpl handler, T payload) {
        T received = PayloadTypeRegistry.serverboundConfiguration().transfer(payload, null);
        Map<Identifier, ConfigurationPacketHandler<?>> receivers = RECEIVERS.getOrDefault(handler, Map.of());
        ConfigurationPacketHandler<T> receiver = (ConfigurationPacketHandler<T>) receivers.get(payload.type().id());
        if (receiver != null) receiver.receive(received, new Context(handler));
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The connection the payload came on. */
    public record Context(ServerConfigurationPacketListenerImpl networkHandler) {
    }
}
