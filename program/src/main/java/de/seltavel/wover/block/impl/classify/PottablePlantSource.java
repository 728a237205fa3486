package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.BlockClassification;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * A binding that makes a plant pottable, naming the soils it accepts.
 */
public interface PottablePlantSource {
    /**
     * Empty when the binding names no soil tag.
     */
    Optional<TagKey<Block>> validSoils();

    /** The texture of the plant in its pot, if one is named. */
    Optional<Identifier> texture();

    /** The model of the plant in its pot, if one is named. */
    Optional<Identifier> model();

    /** The classification of the potted plant, made from the plant's own. */
    Optional<BlockClassification> pottedBlock(Block plant, BlockClassification plantClassification);
}
