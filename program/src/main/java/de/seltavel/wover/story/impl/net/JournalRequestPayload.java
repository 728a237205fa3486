/*
 * Defines an empty client-to-server request for the journal feed. It has no fields, so its unit
 * codec writes no bytes, and decoding returns the one shared instance given to StreamCodec.unit.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client -> server: request for the current journal feed.
 */
@ApiStatus.Internal
public record JournalRequestPayload() implements CustomPacketPayload {
    public static final Type<JournalRequestPayload> TYPE =
            new Type<>(LibWoverStory.C.id("story_journal_request"));
    /**
     * The unit codec writes nothing, so the packet is identified only by its TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, JournalRequestPayload> STREAM_CODEC =
            StreamCodec.unit(new JournalRequestPayload());

    @Override
    public Type<JournalRequestPayload> type() {
        return TYPE;
    }
}
