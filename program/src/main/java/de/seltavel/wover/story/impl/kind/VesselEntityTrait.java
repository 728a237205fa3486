/*
 * A runtime block trait with no fields: when applied to a block, it adds that block to
 * StoryBlocks.VESSEL_BLOCKS. TYPE is registered through Traits.runtime with a unit codec, so every
 * instance serializes the same way.
 */
package de.seltavel.wover.story.impl.kind;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.block.StoryBlocks;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;

import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * Runtime trait that adds every block carrying it to
 * {@link StoryBlocks#VESSEL_BLOCKS}.
 */
@ApiStatus.Internal
public final class VesselEntityTrait extends BlockTrait {
    /**
     * MapCodec.unit writes no fields, and on decode it builds a fresh instance through the no-arg
     * constructor.
     */
    private static final MapCodec<VesselEntityTrait> CODEC =
            MapCodec.unit(VesselEntityTrait::new);

    public static final TraitType<VesselEntityTrait> TYPE = Traits.runtime(
            LibWoverStory.C,
            "story/vessel_entity",
            CODEC
    );

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public void runtime(Block block) {
        // Called once per block that carries the trait.
        StoryBlocks.VESSEL_BLOCKS.add(block);
    }
}
