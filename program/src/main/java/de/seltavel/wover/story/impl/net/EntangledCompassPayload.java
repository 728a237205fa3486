/*
 * Sends an Entangled Compass's bound places as a custom payload holding the compass id, an offhand
 * flag, a list of places and an optional selected key. Each Place has its own nested codec, which
 * the outer codec applies as a count-prefixed list. The compact constructor runs for payloads
 * built in code and for decoded ones, since the codec builds them through the same constructor.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * The list of places bound to an Entangled Compass; {@link #selected} is
 * the key the compass currently points at, if any.
 */
@ApiStatus.Internal
public record EntangledCompassPayload(
        Identifier compass, boolean offhand, List<Place> places, Optional<String> selected
) implements CustomPacketPayload {

    /** Bound on decoded lists, regardless of what arrives. */
    public static final int MAX_PLACES = 256;

    /** One bound place: its key, display name, and where it is. */
    public record Place(String key, Component name, Component where, boolean known) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Place> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Place::key,
                ComponentSerialization.STREAM_CODEC, Place::name,
                ComponentSerialization.STREAM_CODEC, Place::where,
                ByteBufCodecs.BOOL, Place::known,
                Place::new
        );
    }

    public static final Type<EntangledCompassPayload> TYPE = new Type<>(LibWoverStory.C.id(
            "entangled_compass"));

    public EntangledCompassPayload {
        // List.copyOf gives an unmodifiable list and throws NullPointerException on a null list or
        // a null element, so later edits to the caller's list do not reach the payload.
        places = List.copyOf(places);
    }

    /**
     * Fields go on the wire in declaration order. The place count is checked against MAX_PLACES.
     * The selected key is written as a presence boolean, followed by the string only when a value
     * is present.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EntangledCompassPayload> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, EntangledCompassPayload::compass,
            ByteBufCodecs.BOOL, EntangledCompassPayload::offhand,
            Place.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PLACES)), EntangledCompassPayload::places,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs::optional), EntangledCompassPayload::selected,
            EntangledCompassPayload::new
    );

    @Override
    public Type<EntangledCompassPayload> type() {
        return TYPE;
    }
}
