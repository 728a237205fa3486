package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * An item toast for {@code stack}; {@code took} tells whether the item was taken, and {@code npc}
 * optionally names the character involved. {@code text} is an extra line, {@code other} another
 * player the toast is about.
 */
@ApiStatus.Internal
public record ItemToastPayload(ItemStack stack, boolean took, Optional<Who> npc, Optional<Component> text,
                               Optional<UUID> other) implements
        CustomPacketPayload {

	/** A toast without another player. */
	public ItemToastPayload(ItemStack stack, boolean took, Optional<Who> npc, Optional<Component> text) {
		this(stack, took, npc, text, Optional.empty());
	}

	/**
	 * The character shown with the toast: its id, model, texture and face.
	 */
	public record Who(Identifier npc, Identifier model, Identifier texture,
	                  NpcDefinition.Face face) {
		/** The wire form: identifiers, then the face. */
		public static final StreamCodec<RegistryFriendlyByteBuf, Who> STREAM_CODEC =
				StreamCodec.composite(
						Identifier.STREAM_CODEC, Who::npc,
						Identifier.STREAM_CODEC, Who::model,
						Identifier.STREAM_CODEC, Who::texture,
						RelationshipPayload.FACE_CODEC, Who::face,
						Who::new);
	}

	/** The payload's packet type. */
	public static final CustomPacketPayload.Type<ItemToastPayload> TYPE =
			new CustomPacketPayload.Type<>(LibWoverStory.C.id("story_item_toast"));
	/** The wire form: the stack, the took flag, the optional NPC, text and other player. */
	public static final StreamCodec<RegistryFriendlyByteBuf, ItemToastPayload> STREAM_CODEC =
			StreamCodec.composite(
					ItemStack.STREAM_CODEC, ItemToastPayload::stack,
					ByteBufCodecs.BOOL, ItemToastPayload::took,
					ByteBufCodecs.optional(Who.STREAM_CODEC), ItemToastPayload::npc,
					ComponentSerialization.OPTIONAL_STREAM_CODEC, ItemToastPayload::text,
					ByteBufCodecs.optional(ByteBufCodecs.fromCodec(UUIDUtil.STRING_CODEC)), ItemToastPayload::other,
					ItemToastPayload::new);

	/**
	 * The face inside Who uses RelationshipPayload's face codec, so both payloads share one face
	 * wire form. Changing it there changes this packet too.
	 */
	@Override
	public CustomPacketPayload.Type<ItemToastPayload> type() {return TYPE;}
}
