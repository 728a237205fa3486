/*
 * Models four kinds of teleport destination as a sealed interface whose records each report a
 * fixed Kind. CODEC reads the type key through Kind's serialized names and then picks that kind's
 * map codec, so each record's kind() must agree with the branch that decodes it. Player and
 * home-item targets carry no fields and decode to shared singletons. Position and bed targets read
 * their own fields beside the type key.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;

/**
 * A teleport destination, serialized with a {@code type} key naming its {@link Kind}.
 */
public sealed interface HomeTarget
        permits HomeTarget.AtPlayer, HomeTarget.At, HomeTarget.BedNearPlayer, HomeTarget.HomeItem {
    /**
     * dispatch writes kind() under "type" and decodes by switching on the parsed Kind; the switch
     * expression must cover every constant, so adding a Kind without a branch fails to compile.
     */
    Codec<HomeTarget> CODEC = StringRepresentable.fromEnum(Kind::values).dispatch(
            "type", HomeTarget::kind, kind -> switch (kind) {
                // Unit codecs read and write no extra fields, so {"type":"player"} always decodes
                // to the one INSTANCE.
                case PLAYER -> MapCodec.unit(AtPlayer.INSTANCE);
                case POS -> At.CODEC;
                case BED_NEAR_PLAYER -> BedNearPlayer.CODEC;
                case HOME_ITEM -> MapCodec.unit(HomeItem.INSTANCE);
            });

    Kind kind();

    enum Kind implements StringRepresentable {
        /**
         * These ids, not the constant names, are what CODEC reads and writes under "type".
         */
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
            return this.id;
        }
    }

    /** The player's own position. */
    record AtPlayer() implements HomeTarget {
        public static final AtPlayer INSTANCE = new AtPlayer();

        @Override
        public Kind kind() {
            return Kind.PLAYER;
        }
    }

    /** A fixed block position, optionally in another dimension. */
    record At(BlockPos pos, Optional<ResourceKey<net.minecraft.world.level.Level>> dimension)
            implements HomeTarget {
        /**
         * An absent dimension field decodes to Optional.empty() and is left out again on encoding.
         */
        public static final MapCodec<At> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(At::pos),
                net.minecraft.world.level.Level.RESOURCE_KEY_CODEC.optionalFieldOf("dimension")
                        .forGetter(At::dimension)
        ).apply(i, At::new));

        @Override
        public Kind kind() {
            return Kind.POS;
        }
    }

    /** A bed near the player, within a radius of 1 to 128 blocks. */
    record BedNearPlayer(int radius) implements HomeTarget {
        public static final MapCodec<BedNearPlayer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 128).fieldOf("radius").forGetter(BedNearPlayer::radius)
        ).apply(i, BedNearPlayer::new));

        @Override
        public Kind kind() {
            return Kind.BED_NEAR_PLAYER;
        }
    }

    /** The location bound to a home item. */
    record HomeItem() implements HomeTarget {
        public static final HomeItem INSTANCE = new HomeItem();

        @Override
        public Kind kind() {
            return Kind.HOME_ITEM;
        }
    }
}
