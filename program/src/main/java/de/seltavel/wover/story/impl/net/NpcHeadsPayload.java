/*
 * Sends a batch of NPC head descriptors from server to client: for each NPC, the model, texture
 * and face needed to draw its head. Each Head is written field by field, in declaration order, by
 * a composite codec. The payload codec wraps that as a count-prefixed list, so both sides must
 * keep the four fields in the same order.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * Server -> client batch of NPC head render descriptors (model, texture, face).
 */
@ApiStatus.Internal
public record NpcHeadsPayload(List<Head> heads) implements CustomPacketPayload {
    public static final Type<NpcHeadsPayload> TYPE =
            new Type<>(LibWoverStory.C.id("story_npc_heads"));

    public record Head(Identifier npc, Identifier model, Identifier texture, NpcDefinition.Face face) {
        /**
         * Faces go through RelationshipPayload.FACE_CODEC, the same codec the journal's givers and
         * characters use, so a face encodes the same way in every payload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Head> STREAM_CODEC =
                StreamCodec.composite(
                        Identifier.STREAM_CODEC, Head::npc,
                        Identifier.STREAM_CODEC, Head::model,
                        Identifier.STREAM_CODEC, Head::texture,
                        RelationshipPayload.FACE_CODEC, Head::face,
                        Head::new);
    }

    /**
     * The list is written as a VarInt count followed by each Head in order; an empty batch is a
     * single zero byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcHeadsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    Head.STREAM_CODEC.apply(ByteBufCodecs.list()), NpcHeadsPayload::heads,
                    NpcHeadsPayload::new);

    @Override
    public Type<NpcHeadsPayload> type() {
        return TYPE;
    }
}
