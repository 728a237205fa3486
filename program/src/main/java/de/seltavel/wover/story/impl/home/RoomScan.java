package de.seltavel.wover.story.impl.home;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * A snapshot of the air space around an item, produced by {@link #of}.
 * <p>
 * "Enclosed" is coupled with the item floodfill: {@link #of} only claims enclosure when the BFS
 * from the item frontier halts at a wall, without either exhausting the cell budget ({@link #capped})
 * or reaching external air ({@link #sky}).
 *
 * @param enclosed the floodfill terminated at a wall without hitting sky and without exhausting the
 *                 cell budget
 * @param capped   the BFS reached {@code maxCells} cells before terminating; treated as
 *                 non-enclosed rather than falsely "sealed"
 * @param sky      the BFS reached either a sky cell or an unloaded chunk
 * @param cells    passable cells reached by the BFS (excluding the item itself)
 * @param doors    boundary positions whose facts report a door
 * @param wall     non-passable boundary blocks adjacent to {@link #cells}
 * @param room     non-air, non-fluid blocks directly inside the enclosure
 * @param item     the facts of the item's own footprint
 * @param entities the entities inside {@link #cells}
 */
public record RoomScan(
		boolean enclosed,
		boolean capped,
		boolean sky,
		Set<BlockPos> cells,
		Set<BlockPos> doors,
		List<BlockFacts> wall, List<BlockFacts> room,
		List<BlockFacts> item,
		List<EntityFacts> entities
) {
	private static final Direction[] FACES = Direction.values();

	/**
	 * Number of passable cells reached by the BFS.
	 *
	 * @return {@link #cells}{@code .size()}
	 */
	public int volume() {return cells.size();}

	/**
	 * Walks {@code blocks} to scan the space around {@code item}. The seed frontier is every
	 * passable face-neighbour of an item block; the BFS terminates on the first sky cell, the cell
	 * budget, or a fully sealed wall.
	 *
	 * @param blocks  block-fact lookup
	 * @param item    item footprint
	 * @param maxCells hard cap on the BFS; reaching it sets {@link #capped} and treats the space as
	 *                 non-enclosed rather than falsely sealed
	 * @return a snapshot of the walked space
	 */
	public static RoomScan of(RoomBlocks blocks, Set<BlockPos> item, int maxCells) {
		final Set<BlockPos> cells = new HashSet<>();
		// Item positions never enter this set during the walk. It holds only non-passable blocks
		// already met, so each is read and counted once.
		final Set<BlockPos> boundary = new HashSet<>();
		final Set<BlockPos> doors = new HashSet<>();
		final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		boolean sky = false;
		boolean capped = false;

		for (final BlockPos part : item) {
			for (final Direction d : FACES) {
				final BlockPos n = part.relative(d);
				// A cell next to two item blocks is seeded once. Seeding has no budget check, so a
				// large item can start with more cells than maxCells.
				if (item.contains(n) || cells.contains(n)) continue;
				// An unloaded neighbour marks sky but seeding continues. The walk loop then never
				// runs, and the scan is reported as not enclosed.
				if (!blocks.loaded(n)) {sky = true; continue;}
				if (blocks.facts(n).passable()) {
					cells.add(n);
					queue.add(n);
				}
			}
		}

		// The breaks below only leave the face loop, and this condition is what stops the walk.
		// Once capped, the cells still queued are never tested for sky.
		while (!queue.isEmpty() && !sky && !capped) {
			final BlockPos at = queue.poll();
			// The sky test runs when a cell is taken from the queue, so seed cells are tested too.
			if (blocks.sky(at)) {sky = true; break;}

			for (final Direction d : FACES) {
				final BlockPos n = at.relative(d);
				if (cells.contains(n) || item.contains(n) || boundary.contains(n)) continue;
				if (!blocks.loaded(n)) {sky = true; break;}
				final BlockFacts f = blocks.facts(n);
				if (f.passable()) {
					// The budget check comes before the add, so the walk itself never grows cells
					// past maxCells. With maxCells 0, the first passable neighbour sets capped.
					if (cells.size() >= maxCells) {capped = true; break;}
					cells.add(n);
					queue.add(n);
				} else {
					boundary.add(n);
					if (f.door()) doors.add(n);
				}
			}
		}

		// The item blocks are merged in only so the split below can put their facts into the item
		// list.
		boundary.addAll(item);

		final List<BlockFacts> wall = new ArrayList<>();
		final List<BlockFacts> itemBlocks = new ArrayList<>();
		for (final BlockPos pos : boundary) {
			if (item.contains(pos)) itemBlocks.add(blocks.facts(pos));
			else wall.add(blocks.facts(pos));
		}

		final List<BlockFacts> room = new ArrayList<>();
		for (final BlockPos pos : cells) {
			final BlockFacts f = blocks.facts(pos);
			if (!f.air() && !f.fluid()) room.add(f);
		}

		// An item with no passable neighbour gives empty cells and counts as not enclosed.
		final boolean enclosed = !sky && !capped && !cells.isEmpty();

		return new RoomScan(enclosed, capped, sky, cells, doors, wall, room, itemBlocks, blocks.entities(cells));
	}
}
