package de.seltavel.wover.block.impl.classify;

import java.util.Optional;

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
}
