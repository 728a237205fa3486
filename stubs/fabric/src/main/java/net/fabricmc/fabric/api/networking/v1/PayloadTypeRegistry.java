// Stand-in for the Fabric API (not served from Maven Central): the payload types of each direction and phase with their codecs.
// A payload that crosses the stand-in's in-process connection is written with its codec and read back, as on the wire.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry<>("clientbound configuration");
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry<>("serverbound configuration");

    private final String name;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return SERVERBOUND_CONFIGURATION;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<B, T> register(CustomPacketPayload.Type<T> type,
                                                                                             StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered (" + name + ")");
        }
        return new CustomPacketPayload.TypeAndCodec<>(type, (StreamCodec<B, T>) codec);
    }

    /** A type whose payloads may be larger than a packet; the stand-in has no packet size. */
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<B, T> registerLarge(CustomPacketPayload.Type<T> type,
                                                                                                  StreamCodec<? super B, T> codec, int maxPacketSize) {
        return register(type, codec);
    }

    public boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type.id());
    }

    /** The payload as the other side reads it: written with the type's codec and read back. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transfer(T payload, RegistryAccess registries) {
        StreamCodec<? super B, T> codec = (StreamCodec<? super B, T>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Packet type " + payload.type().id() + " is not registered (" + name + ")");
        B buffer = (B) new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        codec.encode(buffer, payload);
        return codec.decode(buffer);
    }
}
