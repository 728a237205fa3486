/*
 * A network message saying that one dialog session has ended, naming the session by its number
 * alone. Its codec writes that number as a VarInt, so a small session such as 5 takes one byte,
 * and reading builds a new payload from it.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/**
 * A dialog session ended.
 */
@ApiStatus.Internal
public record DialogEndPayload(int session) implements CustomPacketPayload {
	/** The payload's packet type. */
	public static final CustomPacketPayload.Type<DialogEndPayload> TYPE = new CustomPacketPayload.Type<>(
			LibWoverStory.C.id("story_dialog_end"));
	/** The wire form: just the session number. */
	public static final StreamCodec<RegistryFriendlyByteBuf, DialogEndPayload> STREAM_CODEC =
			StreamCodec.of((buf, p) -> buf.writeVarInt(p.session),
					buf -> new DialogEndPayload(buf.readVarInt()));

	/**
	 * Returns the shared TYPE, which matches this payload to its story_dialog_end id.
	 */
	@Override
	public CustomPacketPayload.Type<DialogEndPayload> type() {return TYPE;}
}
