/*
 * Wraps a dialog session number and its current page number as a custom network payload under the
 * story_dialog_page type id, with a codec that writes and reads both ints as VarInts.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/**
 * The dialog of {@code session} is now showing {@code page}.
 */
@ApiStatus.Internal
public record DialogPagePayload(int session, int page) implements CustomPacketPayload {
    public static final Type<DialogPagePayload> TYPE = new Type<>(LibWoverStory.C.id("story_dialog_page"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DialogPagePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Session is written before page, and the decoder matches this because Java
                // evaluates constructor arguments left to right: the first readVarInt becomes
                // session and the second becomes page.
                buf.writeVarInt(p.session);
                buf.writeVarInt(p.page);
            },
            buf -> new DialogPagePayload(buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public Type<DialogPagePayload> type() {
        return TYPE;
    }
}
