/*
 * Lets the client ask the server for one NPC's relationship bar state, which
 * RelationshipBarPayload carries back. Its only field is the NPC id, so the codec writes and reads
 * a single Identifier.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client -> server: request the relationship bar state for {@code npc}.
 */
@ApiStatus.Internal
public record RelationshipBarRequestPayload(Identifier npc) implements CustomPacketPayload {
    public static final Type<RelationshipBarRequestPayload> TYPE =
            new Type<>(LibWoverStory.C.id("story_relationship_bar_request"));
    /**
     * A one-field composite codec: the Identifier is the whole packet body.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RelationshipBarRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, RelationshipBarRequestPayload::npc,
                    RelationshipBarRequestPayload::new);

    @Override
    public Type<RelationshipBarRequestPayload> type() {
        return TYPE;
    }
}
