/*
 * Describes where a home is searched for as one of four record variants, each tagged by a Kind
 * whose serialized name becomes the "type" field. CODEC reads that field through the enum's string
 * form, then picks the variant's map codec from the switch. Encoding goes the other way through
 * kind(), so each record's kind() must return the constant whose branch builds that same record.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;

/**
 * Where a home is looked for. Serialized as a type-dispatched sealed family.
 */
public sealed interface HomeTarget permits HomeTarget.AtPlayer, HomeTarget.At, HomeTarget.BedNearPlayer, HomeTarget.HomeItem {

	Codec<HomeTarget> CODEC = StringRepresentable.fromEnum(Kind::values).dispatch(
			"type",
			HomeTarget::kind,
			kind -> switch (kind) {
				// Variants with no fields encode as the type field alone and always decode to the
				// shared INSTANCE.
				case PLAYER -> MapCodec.unit(AtPlayer.INSTANCE);
				case POS -> At.CODEC;
				case BED_NEAR_PLAYER -> BedNearPlayer.CODEC;
				case HOME_ITEM -> MapCodec.unit(HomeItem.INSTANCE);
			}
	);

	Kind kind();

	/**
	 * The constructor strings are the serialized names, so renaming one breaks the reading of
	 * stored data that uses the old name.
	 */
	enum Kind implements StringRepresentable {
		PLAYER("player"),
		POS("pos"),
		BED_NEAR_PLAYER("bed_near_player"),
		HOME_ITEM("home_item");

		private final String id;

		Kind(String id) {
			this.id = id;
		}

		@Override
		public String getSerializedName() {
			return id;
		}
	}

	/** The player's position. */
	record AtPlayer() implements HomeTarget {
		public static final AtPlayer INSTANCE = new AtPlayer();

		@Override
		public Kind kind() {
			return Kind.PLAYER;
		}
	}

	/** A fixed block position, optionally in a given dimension. */
	record At(BlockPos pos, Optional<ResourceKey<Level>> dimension) implements HomeTarget {
		public static final MapCodec<At> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
				BlockPos.CODEC.fieldOf("pos").forGetter(At::pos),
				Level.RESOURCE_KEY_CODEC.optionalFieldOf("dimension").forGetter(At::dimension)
		).apply(instance, At::new));

		@Override
		public Kind kind() {
			return Kind.POS;
		}
	}

	/** A bed near the player, within the given radius. */
	record BedNearPlayer(int radius) implements HomeTarget {
		/**
		 * A radius outside 1 to 128 fails decoding instead of being clamped; for example, radius
		 * 200 gives an error result.
		 */
		public static final MapCodec<BedNearPlayer> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
				Codec.intRange(1, 128).fieldOf("radius").forGetter(BedNearPlayer::radius)
		).apply(instance, BedNearPlayer::new));

		@Override
		public Kind kind() {
			return Kind.BED_NEAR_PLAYER;
		}
	}

	/** The location given by the home item. */
	record HomeItem() implements HomeTarget {
		public static final HomeItem INSTANCE = new HomeItem();

		@Override
		public Kind kind() {
			return Kind.HOME_ITEM;
		}
	}
}
