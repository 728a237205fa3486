/*
 * Asks to select one place key on an Entangled Compass, identified by its compass id and an
 * offhand flag, as a custom payload under the entangled_compass_select type id.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Selects the place named by {@link #key} on an Entangled Compass.
 */
@ApiStatus.Internal
public record EntangledCompassSelectPayload(Identifier compass, boolean offhand, String key) implements CustomPacketPayload {

    public static final Type<EntangledCompassSelectPayload> TYPE = new Type<>(LibWoverStory.C.id(
            "entangled_compass_select"));

    /**
     * The wire order is compass id, then the offhand boolean, then the key as a UTF-8 string. This
     * repeats the first two fields of EntangledCompassPayload and has a single key where that
     * payload has its place list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EntangledCompassSelectPayload> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, EntangledCompassSelectPayload::compass,
            ByteBufCodecs.BOOL, EntangledCompassSelectPayload::offhand,
            ByteBufCodecs.STRING_UTF8, EntangledCompassSelectPayload::key,
            EntangledCompassSelectPayload::new
    );

    @Override
    public Type<EntangledCompassSelectPayload> type() {
        return TYPE;
    }
}
