package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/**
 * What the player did in a dialog session: the chosen {@code option} id, if any, and whether they
 * asked to go {@code back}.
 */
@ApiStatus.Internal
public record DialogResultPayload(int session, Optional<String> option, boolean back) implements CustomPacketPayload {
	/** The payload's packet type. */
	public static final CustomPacketPayload.Type<DialogResultPayload> TYPE = new CustomPacketPayload.Type<>(
			LibWoverStory.C.id("story_dialog_result"));
	/** The wire form: session, the optional option id (at most 256 chars), then the back flag. */
	public static final StreamCodec<RegistryFriendlyByteBuf, DialogResultPayload> STREAM_CODEC =
			StreamCodec.of((buf, p) -> {
				// Write order here must match the read order below: session, option, back flag.
				buf.writeVarInt(p.session);
				// Both sides cap the option at 256 characters. A longer id fails to encode, and a
				// longer one on the wire fails to decode.
				buf.writeOptional(p.option, (b, v) -> b.writeUtf(v, 256));
				buf.writeBoolean(p.back);
			}, buf -> new DialogResultPayload(buf.readVarInt(),
					buf.readOptional(b -> b.readUtf(256)), buf.readBoolean()));

	/** A result that is not a back request. */
	public DialogResultPayload(int session, Optional<String> option) {this(session, option, false);}

	/**
	 * The two-argument constructor always sends back as false.
	 */
	@Override
	public CustomPacketPayload.Type<DialogResultPayload> type() {return TYPE;}
}
