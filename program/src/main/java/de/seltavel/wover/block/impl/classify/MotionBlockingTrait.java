/*
 * Holds one of three motion blocking modes as a nullable tag key and, during datagen, adds the
 * block to that tag when there is one. The codec maps the mode name in data to and from the tag.
 * Equality and hashing go by the tag alone, so two instances made by the same factory are equal.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.DatagenContext;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.Objects;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Picks the motion blocking tag a block is added to during datagen:
 *
 * <ul>
 *   <li>{@link #always()}: {@code BLOCKS_MOTION_NO_LEAVES}</li>
 *   <li>{@link #leaves()}: {@code BLOCKS_MOTION}</li>
 *   <li>{@link #never()}: no tag</li>
 * </ul>
 */
public final class MotionBlockingTrait extends BlockTrait implements MotionTagSource {
    /**
     * Decoding maps the names always, leaves and never to their factories and turns any other
     * string into an error. Encoding reads the tag back: null gives never, BLOCKS_MOTION gives
     * leaves and every other tag gives always. For example, "leaves" decodes to BLOCKS_MOTION and
     * encodes back to "leaves".
     */
    private static final MapCodec<MotionBlockingTrait> CODEC = Codec.STRING.comapFlatMap(
            name -> switch (name) {
                case "always" -> DataResult.success(always());
                case "leaves" -> DataResult.success(leaves());
                case "never" -> DataResult.success(never());
                default -> DataResult.error(() -> "Unknown motion blocking mode " + name);
            },
            trait -> trait.tag == null ? "never" : trait.tag == BlockTags.BLOCKS_MOTION ? "leaves" : "always"
    ).fieldOf("mode");

    /**
     * A trait made without data falls back to always.
     */
    public static final TraitType<MotionBlockingTrait> TYPE =
            Traits.datagenOnly(LibWoverSets.C, "motion_blocking", CODEC, MotionBlockingTrait::always);

    @Nullable
    private final TagKey<Block> tag;

    private MotionBlockingTrait(@Nullable TagKey<Block> tag) {this.tag = tag;}

    public static MotionBlockingTrait always() {
        return new MotionBlockingTrait(BlockTags.BLOCKS_MOTION_NO_LEAVES);
    }

    public static MotionBlockingTrait leaves() {
        return new MotionBlockingTrait(BlockTags.BLOCKS_MOTION);
    }

    public static MotionBlockingTrait never() {
        return new MotionBlockingTrait(null);
    }

    @Override
    @Nullable public TagKey<Block> motionTag() {return tag;}

    @Override public TraitType<?> type() {return TYPE;}

    /**
     * A never trait adds no tag at all.
     */
    @Override public void datagen(DatagenContext ctx) {if (tag != null) ctx.addBlockTags(tag);}

    @Override public boolean equals(Object o) {
        return o instanceof MotionBlockingTrait other && Objects.equals(tag, other.tag);
    }

    @Override public int hashCode() {return Objects.hashCode(tag);}
}
