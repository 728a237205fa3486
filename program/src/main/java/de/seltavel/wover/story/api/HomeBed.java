package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Which of the home's beds this character wants to call its own.
 */
public record HomeBed(Pick pick, Optional<DyeColor> color, Optional<ContentRef<Block>> beds, Optional<BlockPos> offset) {
    /** All defaulted: the bed nearest the center, no filter, no offset. */
    public static final HomeBed DEFAULT = new HomeBed(Pick.NEAREST_CENTER, Optional.empty(), Optional.empty(), Optional.empty());

    public enum Pick implements StringRepresentable {
        /** The bed closest to the center. */
        NEAREST_CENTER("nearest_center"),
        /** The bed farthest from the center. */
        FARTHEST_FROM_CENTER("farthest_from_center");

        public static final Codec<Pick> CODEC = StringRepresentable.fromEnum(Pick::values);

        private final String id;

        Pick(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    /**
     * Every field is optional, so an empty object decodes to the same values as DEFAULT.
     */
    public static final Codec<HomeBed> CODEC = RecordCodecBuilder.create(i -> i.group(
            Pick.CODEC.optionalFieldOf("pick", Pick.NEAREST_CENTER).forGetter(HomeBed::pick),
            DyeColor.CODEC.optionalFieldOf("color").forGetter(HomeBed::color),
            ContentRef.codec(Registries.BLOCK).optionalFieldOf("beds").forGetter(HomeBed::beds),
            BlockPos.CODEC.optionalFieldOf("offset").forGetter(HomeBed::offset)
    ).apply(i, HomeBed::new));

    /** Whether anything beyond the pick was set. */
    public boolean explicit() {
        // Unlike filtered(), this also counts the offset.
        return color.isPresent() || beds.isPresent() || offset.isPresent();
    }

    /** Is the rule narrowed to specific beds — colour or list — rather than any bed? */
    public boolean filtered() {
        return color.isPresent() || beds.isPresent();
    }

    /** Is this block a candidate: the right colour, and in the list when there is one. */
    public boolean matches(BlockState state) {
        // When a colour is set, non-bed blocks never match. The colour and the block list must
        // both pass.
        if (color.isPresent()
                && !(state.getBlock() instanceof BedBlock bed && bed.getColor() == color.get())) {
            return false;
        }
        // With no block list, any block that passed the colour check is a candidate.
        return beds.isEmpty() || beds.get().matches(state.typeHolder());
    }
}
