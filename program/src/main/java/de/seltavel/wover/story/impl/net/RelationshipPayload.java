/*
 * Sends one relationship change for an NPC from server to client, together with the model, texture
 * and face the client needs to draw it. STREAM_CODEC writes the components in declaration order
 * and hands the face to FACE_CODEC, which nests OVERLAY_CODEC for its optional overlay. Decoding
 * reads them back in the same order, so any change to the record's components must be mirrored in
 * the composite.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/// S2C: a relationship change for an NPC, together with the model, texture and face
/// needed to show it.
///
/// @param reason the line that goes with the change; empty when none is given
@ApiStatus.Internal
public record RelationshipPayload(
        Identifier npc,
        int delta,
        int value,
        Identifier model,
        Identifier texture,
        NpcDefinition.Face face,
        Optional<Component> reason) implements CustomPacketPayload {

    /**
     * Payload id in the mod's namespace, returned by type().
     */
    public static final Type<RelationshipPayload> TYPE = new Type<>(LibWoverStory.C.id(
            "story_relationship"));

    /**
     * Overlay offsets are sent as var ints: small non-negative values take one or two bytes, while
     * negative values take five.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, NpcDefinition.Face.Overlay> OVERLAY_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, NpcDefinition.Face.Overlay::u,
                    ByteBufCodecs.VAR_INT, NpcDefinition.Face.Overlay::v,
                    NpcDefinition.Face.Overlay::new);

    /**
     * Four var ints for the face rectangle come first, then overlay and icon.
     * ByteBufCodecs.optional writes a presence flag before each of those two.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcDefinition.Face> FACE_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, NpcDefinition.Face::u,
                    ByteBufCodecs.VAR_INT, NpcDefinition.Face::v,
                    ByteBufCodecs.VAR_INT, NpcDefinition.Face::w,
                    ByteBufCodecs.VAR_INT, NpcDefinition.Face::h,
                    ByteBufCodecs.optional(OVERLAY_CODEC), NpcDefinition.Face::overlay,
                    ByteBufCodecs.optional(Identifier.STREAM_CODEC), NpcDefinition.Face::icon,
                    RelationshipPayload::faceFrom);

    /**
     * `delta` and `value` are both var ints, so a negative delta costs five bytes. `reason` goes
     * through the optional component codec, so a missing line is sent as a flag only.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RelationshipPayload> STREAM_CODEC =
            StreamCodec.composite(
                    Identifier.STREAM_CODEC, RelationshipPayload::npc,
                    ByteBufCodecs.VAR_INT, RelationshipPayload::delta,
                    ByteBufCodecs.VAR_INT, RelationshipPayload::value,
                    Identifier.STREAM_CODEC, RelationshipPayload::model,
                    Identifier.STREAM_CODEC, RelationshipPayload::texture,
                    FACE_CODEC, RelationshipPayload::face,
                    ComponentSerialization.OPTIONAL_STREAM_CODEC, RelationshipPayload::reason,
                    RelationshipPayload::new);

    /**
     * For a change without a reason line: `reason` is set to empty, so the client receives no
     * text.
     */
    public RelationshipPayload(Identifier npc, int delta, int value, Identifier model, Identifier texture,
            NpcDefinition.Face face) {
        this(npc, delta, value, model, texture, face, Optional.empty());
    }

    @Override
    public Type<RelationshipPayload> type() {
        return TYPE;
    }

    /**
     * Rebuilds a Face from the six values FACE_CODEC decodes, passed on in the same order they
     * were written.
     */
    private static NpcDefinition.Face faceFrom(
            Integer u, Integer v, Integer w, Integer h,
            Optional<NpcDefinition.Face.Overlay> overlay, Optional<Identifier> icon) {
        return new NpcDefinition.Face(u, v, w, h, overlay, icon);
    }
}
