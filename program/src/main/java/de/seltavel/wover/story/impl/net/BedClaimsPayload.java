package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/**
 * Bed claims, each a position with an optional name.
 *
 * @param replace whether the claims replace the current set
 * @param claims  the claims in this packet
 */
@ApiStatus.Internal
public record BedClaimsPayload(boolean replace, List<Claim> claims) implements CustomPacketPayload {

	/** The payload's packet type. */
	public static final CustomPacketPayload.Type<BedClaimsPayload> TYPE = new CustomPacketPayload.Type<>(
			LibWoverStory.C.id("story_bed_claims"));

	/** A single claimed bed. */
	public record Claim(BlockPos pos, Optional<Component> name) {
		/** The wire form. */
		public static final StreamCodec<RegistryFriendlyByteBuf, Claim> STREAM_CODEC = StreamCodec.composite(
				BlockPos.STREAM_CODEC,
				Claim::pos,
				ByteBufCodecs.optional(ComponentSerialization.TRUSTED_STREAM_CODEC),
				Claim::name,
				Claim::new);
	}

	/** The wire form. */
	public static final StreamCodec<RegistryFriendlyByteBuf, BedClaimsPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL,
			BedClaimsPayload::replace,
			Claim.STREAM_CODEC.apply(ByteBufCodecs.list()),
			BedClaimsPayload::claims,
			BedClaimsPayload::new);

	/**
	 * Wire order is the replace flag, then the claim list. Each claim is its position followed by
	 * an optional name, and encoder and decoder must keep this order.
	 */
	@Override
	public CustomPacketPayload.Type<BedClaimsPayload> type() {return TYPE;}
}
