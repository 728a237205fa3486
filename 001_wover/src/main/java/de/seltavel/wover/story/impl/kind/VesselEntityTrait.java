/*
 * A block trait with no settings of its own: when its runtime hook runs for a block, it records
 * that block in the shared StoryBlocks.VESSEL_BLOCKS collection.
 */
package de.seltavel.wover.story.impl.kind;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.block.StoryBlocks;

import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * Runtime trait that adds the block to {@link StoryBlocks#VESSEL_BLOCKS}.
 */
@ApiStatus.Internal
public final class VesselEntityTrait extends BlockTrait {

	/**
	 * The unit codec reads and writes no fields and always decodes to a new VesselEntityTrait, so
	 * every instance is alike.
	 */
	private static final MapCodec<VesselEntityTrait> CODEC = MapCodec.unit(VesselEntityTrait::new);

	/** The type this trait is registered under. */
	public static final TraitType<VesselEntityTrait> TYPE = Traits.runtime(
			LibWoverStory.C, "story/vessel_entity", CODEC);

	@Override
	public TraitType<?> type() {return TYPE;}

	@Override
	public void runtime(Block block) {
		// All blocks given this trait gather in this one static collection.
		StoryBlocks.VESSEL_BLOCKS.add(block);
	}
}
