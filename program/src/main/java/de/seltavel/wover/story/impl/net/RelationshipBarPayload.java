/*
 * Sends one NPC's relationship bar state from server to client: the NPC id and an optional integer
 * value. The composite codec writes the id, then a presence flag and, only if a value exists, the
 * value as a VarInt, so an empty value costs one extra byte.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Server -> client: the relationship bar state for one NPC, with an optional
 * {@code value}.
 */
@ApiStatus.Internal
public record RelationshipBarPayload(Identifier npc, Optional<Integer> value) implements CustomPacketPayload {
    public static final Type<RelationshipBarPayload> TYPE =
            new Type<>(LibWoverStory.C.id("story_relationship_bar"));
    /**
     * Decoding reads in the same order and rebuilds the record through its canonical constructor;
     * an absent value decodes to Optional.empty().
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RelationshipBarPayload> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, RelationshipBarPayload::npc,
                    ByteBufCodecs.optional(ByteBufCodecs.VAR_INT), RelationshipBarPayload::value,
                    RelationshipBarPayload::new);

    @Override
    public Type<RelationshipBarPayload> type() {
        return TYPE;
    }
}
