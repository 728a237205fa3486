package de.seltavel.wover.story.impl.home;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Read-only view into the world the {@link RoomScan} walks.
 */
public interface RoomBlocks {

	/**
	 * The semantic facts of the block at {@code pos}. Called for the flood-fill and for classifying
	 * the detected enclosure.
	 *
	 * @param pos block position
	 * @return the facts for that block
	 */
	BlockFacts facts(BlockPos pos);

	/**
	 * {@code false} if the chunk containing {@code pos} is not yet loaded; the scan treats unloaded
	 * space as "sky" so that a room on the loaded edge of the world cannot be considered enclosed.
	 *
	 * @param pos block position
	 * @return whether the chunk at {@code pos} is loaded
	 */
	boolean loaded(BlockPos pos);

	/**
	 * Whether {@code pos} is exposed to the sky.
	 *
	 * @param pos block position
	 * @return whether {@code pos} is open to the sky
	 */
	boolean sky(BlockPos pos);

	/**
	 * {@link EntityFacts} of the entities inside {@code cells}. The default implementation returns an
	 * empty list.
	 *
	 * @param cells the detected room interior
	 * @return list of entity snapshots; never {@code null}
	 */
	default List<EntityFacts> entities(Set<BlockPos> cells) {return List.of();}
}
