package de.seltavel.wover.story.impl.kind;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.DatagenContext;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.tags.BlockTags;

import org.jetbrains.annotations.ApiStatus;

/**
 * Datagen-only trait that tags the altar as mineable with its tool.
 */
@ApiStatus.Internal
public final class AltarTrait extends BlockTrait {

	/** The type this trait is registered under. */
	public static final TraitType<AltarTrait> TYPE = Traits.datagenOnly(LibWoverStory.C, "story/altar",
			() -> new AltarTrait(MaterialValues.Tool.PICKAXE));

	/**
	 * The tool is fixed at construction. The factory in the registered type always builds a
	 * pickaxe trait.
	 */
	private final MaterialValues.Tool tool;

	/**
	 * A trait carrying the dig-tool the altar needs.
	 *
	 * @param tool the tool variant
	 */
	public AltarTrait(MaterialValues.Tool tool) {this.tool = tool;}

	@Override
	public TraitType<?> type() {return TYPE;}

	@Override
	public void datagen(DatagenContext ctx) {
		// Only the four listed tools add a mineable tag. Any other tool value adds none.
		switch (tool) {
			case AXE -> ctx.addBlockTags(BlockTags.MINEABLE_WITH_AXE);
			case PICKAXE -> ctx.addBlockTags(BlockTags.MINEABLE_WITH_PICKAXE);
			case SHOVEL -> ctx.addBlockTags(BlockTags.MINEABLE_WITH_SHOVEL);
			case HOE -> ctx.addBlockTags(BlockTags.MINEABLE_WITH_HOE);
		}
	}
}
