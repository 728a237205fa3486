/*
 * Sends speech from server to client: an entity id as a var int, a text component and a display
 * duration. STREAM_CODEC encodes and decodes them in that order.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/// S2C: speech from an entity, shown for `duration`.
@ApiStatus.Internal
public record SpeechPayload(int entity, Component text, int duration) implements CustomPacketPayload {

    public static final Type<SpeechPayload> TYPE = new Type<>(LibWoverStory.C.id("story_speech"));

    /**
     * The text uses the trusted component codec. Both integers are var ints, which are compact for
     * small non-negative values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeechPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SpeechPayload::entity,
                    ComponentSerialization.TRUSTED_STREAM_CODEC, SpeechPayload::text,
                    ByteBufCodecs.VAR_INT, SpeechPayload::duration,
                    SpeechPayload::new);

    @Override
    public Type<SpeechPayload> type() {
        return TYPE;
    }
}
