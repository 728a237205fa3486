package de.seltavel.wover.portal.api.shape;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Non-recursive flood fill over the interior cells of a portal plane.
 *
 * <p>The fill starts at a given position and may only walk into
 * {@link #INTERIOR} cells; reaching any {@link #OTHER} cell means the
 * configuration is open and counts as invalid. Frame cells stop the fill.
 *
 * <p>The classification of a block lies with the caller, so the fill stays
 * independent of any specific portal type.
 */
public final class PortalFloodFill {

	public static final int OTHER = 0;
	public static final int FRAME = 1;
	public static final int INTERIOR = 2;

	/** Neighbour directions within the plane of a portal on the given axis. */
	private static final int[][] DIRECTIONS_X = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
	/**
	 * The X-axis plane spans world X and Y, the Z plane spans Z and Y, and the Y plane spans X and
	 * Z.
	 */
	private static final int[][] DIRECTIONS_Z = {{0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};
	private static final int[][] DIRECTIONS_Y = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

	private PortalFloodFill() {
	}

	/** Classifies a world position into {@link #OTHER}, {@link #FRAME} or {@link #INTERIOR}. */
	@FunctionalInterface
	public interface Classifier {
		int classify(int x, int y, int z);
	}

	public static Classifier classifier(BlockGetter level, Predicate<BlockState> isFrame, Predicate<BlockState> isInterior) {
		// One mutable position is reused by every call of the returned classifier, so each
		// classifier must be used by one thread at a time.
		final BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
		return (x, y, z) -> {
			final BlockState s = level.getBlockState(c.set(x, y, z));
			// Frame is tested first, so a state that passes both predicates counts as frame.
			if (isFrame.test(s)) return FRAME;
			if (isInterior.test(s)) return INTERIOR;
			return OTHER;
		};
	}

	public enum Status {
		VALID,
		/** The start position is not an interior cell at all. */
		START_NOT_INTERIOR,
		/** The interior is open to {@link #OTHER} space and does not close into a frame. */
		OPEN,
		/** The interior does not fit into {@code maxWidth x maxHeight} along the measured plane. */
		TOO_LARGE,
		/** The interior is smaller than {@code minWidth x minHeight}. */
		TOO_SMALL
	}

	public static Result fill(Classifier c,
							  Direction.Axis axis,
							  int startX, int startY, int startZ,
							  int minWidth, int minHeight, int maxWidth, int maxHeight) {
		if (c.classify(startX, startY, startZ) != INTERIOR) {
			return new Result(Status.START_NOT_INTERIOR, axis, new LongArrayList(0),
					startX, startY, startZ, startX, startY, startZ);
		}

		final int[][] directions = switch (axis) {
			case Z -> DIRECTIONS_Z;
			case Y -> DIRECTIONS_Y;
			// Any axis other than Z or Y, which is X, uses the X-plane directions.
			default -> DIRECTIONS_X;
		};

		// Y-axis portals may match either way round, so during the fill both
		// spans are bounded by the larger limit.
		final int maxA = (axis == Direction.Axis.Y) ? Math.max(maxWidth, maxHeight) : maxWidth;
		final int maxB = (axis == Direction.Axis.Y) ? Math.max(maxWidth, maxHeight) : maxHeight;

		final LongOpenHashSet visited = new LongOpenHashSet(64);
		final LongArrayFIFOQueue queue = new LongArrayFIFOQueue(64);
		final LongArrayList cells = new LongArrayList(64);
		int minX = startX, minY = startY, minZ = startZ;
		int maxX = startX, maxY = startY, maxZ = startZ;

		final long start = BlockPos.asLong(startX, startY, startZ);
		// Cells are marked when enqueued, so each enters the queue at most once and is classified
		// at most once.
		visited.add(start);
		queue.enqueue(start);

		while (!queue.isEmpty()) {
			final long p = queue.dequeueLong();
			cells.add(p);
			final int x = BlockPos.getX(p);
			final int y = BlockPos.getY(p);
			final int z = BlockPos.getZ(p);
			for (final int[] d : directions) {
				final int nx = x + d[0];
				final int ny = y + d[1];
				final int nz = z + d[2];
				final long np = BlockPos.asLong(nx, ny, nz);
				if (visited.contains(np)) {
					continue;
				}
				final int type = c.classify(nx, ny, nz);
				if (type == INTERIOR) {
					// A new cell can extend only one end of each range, so else-if is enough.
					if (nx < minX) minX = nx;
					else if (nx > maxX) maxX = nx;
					if (ny < minY) minY = ny;
					else if (ny > maxY) maxY = ny;
					if (nz < minZ) minZ = nz;
					else if (nz > maxZ) maxZ = nz;
					// Stop early once the interior outgrows the limits.
					if (spanA(axis, minX, minZ, maxX, maxZ) > maxA || spanB(axis, minY, minZ, maxY, maxZ) > maxB) {
						return new Result(Status.TOO_LARGE, axis, new LongArrayList(0),
								minX, minY, minZ, maxX, maxY, maxZ);
					}
					visited.add(np);
					queue.enqueue(np);
				} else if (type == FRAME) {
					// Frame cells are marked visited but never enqueued. The fill stops at them
					// and does not classify them again.
					visited.add(np);
				} else {
					// A single OTHER neighbour ends the fill as OPEN, and the cells collected so
					// far are dropped.
					return new Result(Status.OPEN, axis, new LongArrayList(0),
							minX, minY, minZ, maxX, maxY, maxZ);
				}
			}
		}

		final int a = spanA(axis, minX, minZ, maxX, maxZ);
		final int b = spanB(axis, minY, minZ, maxY, maxZ);
		// Y-axis interiors may be turned. With limits 3 wide and 5 high, a 5 x 3 interior still
		// fits.
		final boolean fits = (a <= maxWidth && b <= maxHeight)
				|| (axis == Direction.Axis.Y && b <= maxWidth && a <= maxHeight);
		final boolean big = (a >= minWidth && b >= minHeight)
				|| (axis == Direction.Axis.Y && b >= minWidth && a >= minHeight);

		final Status status;
		// The upper limits are checked before the minimums, so an interior that is both too wide
		// and too short is TOO_LARGE.
		if (!fits) status = Status.TOO_LARGE;
		else if (!big) status = Status.TOO_SMALL;
		else status = Status.VALID;

		// Only VALID results carry cells. All others report count 0 but keep the bounds reached so
		// far.
		return new Result(status, axis, status == Status.VALID ? cells : new LongArrayList(0),
				minX, minY, minZ, maxX, maxY, maxZ);
	}

	private static int spanA(Direction.Axis axis, int minX, int minZ, int maxX, int maxZ) {
		return (axis == Direction.Axis.Z) ? (maxZ - minZ + 1) : (maxX - minX + 1);
	}

	private static int spanB(Direction.Axis axis, int minY, int minZ, int maxY, int maxZ) {
		return (axis == Direction.Axis.Y) ? (maxZ - minZ + 1) : (maxY - minY + 1);
	}

	public static final class Result {
		private final Status status;
		private final Direction.Axis axis;
		private final LongArrayList cells;
		private final int minX, minY, minZ, maxX, maxY, maxZ;

		private Result(Status status, Direction.Axis axis, LongArrayList cells,
					   int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
			this.status = status;
			this.axis = axis;
			this.cells = cells;
			this.minX = minX;
			this.minY = minY;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxY = maxY;
			this.maxZ = maxZ;
		}

		public Status status() {
			return status;
		}

		public boolean isValid() {
			return status == Status.VALID;
		}

		public Direction.Axis axis() {
			return axis;
		}

		public int count() {
			return cells.size();
		}

		/**
		 * The internal list is returned as is, so changing it changes this result.
		 */
		public LongArrayList cells() {
			return cells;
		}

		public int minX() {
			return minX;
		}

		public int minY() {
			return minY;
		}

		public int minZ() {
			return minZ;
		}

		public int maxX() {
			return maxX;
		}

		public int maxY() {
			return maxY;
		}

		public int maxZ() {
			return maxZ;
		}

		/** Extent along axis A (world Z for Z-axis portals, world X otherwise). */
		public int width() {
			return spanA(axis, minX, minZ, maxX, maxZ);
		}

		/** Extent along axis B (world Z for Y-axis portals, world Y otherwise). */
		public int height() {
			return spanB(axis, minY, minZ, maxY, maxZ);
		}

		public BlockPos min() {
			return new BlockPos(minX, minY, minZ);
		}

		/** Normalized shape of the measured interior, axis A as x and axis B as y. */
		public InteriorMask toMask() {
			// Uses the same A/B mapping as spanA and spanB, so every cell lands inside the width()
			// x height() mask.
			final int minA = (axis == Direction.Axis.Z) ? minZ : minX;
			final int minB = (axis == Direction.Axis.Y) ? minZ : minY;
			final InteriorMask.Builder b = InteriorMask.builder(width(), height());
			for (int i = 0; i < cells.size(); i++) {
				final long p = cells.getLong(i);
				final int pa = (axis == Direction.Axis.Z) ? BlockPos.getZ(p) : BlockPos.getX(p);
				final int pb = (axis == Direction.Axis.Y) ? BlockPos.getZ(p) : BlockPos.getY(p);
				b.set(pa - minA, pb - minB);
			}
			return b.build();
		}
	}
}
