package de.seltavel.wover.portal.api.shape;

import java.util.Arrays;

import net.minecraft.core.Direction;

/**
 * One cell assignment of a shape (see {@link PortalVariants}), as a cell grid
 * in abstract axes A and B for a given world axis.
 *
 * <p>{@link #interior()} is the interior cropped to its own bounding box;
 * {@link #interiorOffsetA}/{@code -B} map that interior back to the variant
 * grid.
 */
public final class PortalVariant {
	private final Direction.Axis axis;
	private final int width;
	private final int height;
	private final PortalCell[] cells;
	private final InteriorMask interior;
	private final int interiorOffsetA;
	private final int interiorOffsetB;

	/**
	 * The array is kept as given, row-major with index b * width + a. Callers must not change it
	 * afterwards.
	 */
	PortalVariant(Direction.Axis axis, int width, int height, PortalCell[] cells) {
		this.axis = axis;
		this.width = width;
		this.height = height;
		this.cells = cells;

		// Expects at least one PORTAL cell. The bounding box is found first so the mask can be
		// sized before it is filled.
		int minA = Integer.MAX_VALUE;
		int minB = Integer.MAX_VALUE;
		int maxA = -1;
		int maxB = -1;
		for (int b = 0; b < height; b++) {
			for (int a = 0; a < width; a++) {
				if (cells[b * width + a] == PortalCell.PORTAL) {
					minA = Math.min(minA, a);
					minB = Math.min(minB, b);
					maxA = Math.max(maxA, a);
					maxB = Math.max(maxB, b);
				}
			}
		}
		// An interior at a 1..2 and b 1..3 gives a 2 x 3 mask with offsets 1 and 1.
		final InteriorMask.Builder builder = InteriorMask.builder(maxA - minA + 1, maxB - minB + 1);
		for (int b = minB; b <= maxB; b++) {
			for (int a = minA; a <= maxA; a++) {
				if (cells[b * width + a] == PortalCell.PORTAL) {
					builder.set(a - minA, b - minB);
				}
			}
		}
		this.interior = builder.build();
		this.interiorOffsetA = minA;
		this.interiorOffsetB = minB;
	}

	public Direction.Axis axis() {
		return axis;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	/** Interior cropped to its bounding box, in abstract axes. */
	public InteriorMask interior() {
		return interior;
	}

	public int interiorOffsetA() {
		return interiorOffsetA;
	}

	public int interiorOffsetB() {
		return interiorOffsetB;
	}

	/**
	 * The cell at abstract coordinates, with everything outside the bounds
	 * reading as {@link PortalCell#IGNORED}.
	 */
	public PortalCell cell(int a, int b) {
		if (a < 0 || b < 0 || a >= width || b >= height) return PortalCell.IGNORED;
		return cells[b * width + a];
	}

	/**
	 * Reads the neighbour context of the cell at abstract coordinates as
	 * {@link ClosedSignature}: frame and keystone neighbours read as frame,
	 * portal neighbours as interior, everything else (including cells outside
	 * the variant) is not cared about.
	 */
	public ClosedSignature.Anchor anchor(int a, int b) {
		int care = 0;
		int value = 0;
		for (int i = 0; i < 8; i++) {
			final int na = a + ClosedSignature.NEIGHBOUR_A[i];
			final int nb = b + ClosedSignature.NEIGHBOUR_B[i];
			// Cells outside the grid read as IGNORED, so the default branch leaves them uncared.
			final PortalCell c = (na < 0 || nb < 0 || na >= width || nb >= height)
					? PortalCell.IGNORED
					: cells[nb * width + na];
			switch (c) {
				case FRAME, KEYSTONE -> {
					// Care 3 selects both bits of the slot. Frame and keystone both read as FRAME,
					// so anchors cannot tell them apart. Example: neighbour 0 frame and neighbour
					// 1 portal give care 15 and value 1 | 2 << 2 = 9.
					care = ClosedSignature.with(care, i, 3);
					value = ClosedSignature.with(value, i, ClosedSignature.FRAME);
				}
				case PORTAL -> {
					care = ClosedSignature.with(care, i, 3);
					value = ClosedSignature.with(value, i, ClosedSignature.INTERIOR);
				}
				default -> {
				}
			}
		}
		return new ClosedSignature.Anchor(this, a, b, care, value);
	}

	/**
	 * Only axis, size and cells are compared, because the interior fields are derived from them.
	 */
	boolean sameCells(PortalVariant other) {
		return other.axis == this.axis
				&& other.width == this.width
				&& other.height == this.height
				&& Arrays.equals(other.cells, this.cells);
	}

	/**
	 * Debug view: the variant as a cell grid. Rows are printed with the
	 * highest b first, except for Y-axis variants, which print b = 0 first.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("PortalVariant[axis=").append(axis)
				.append(", ").append(width).append('x').append(height).append("]");
		final boolean up = axis != Direction.Axis.Y;
		for (int r = 0; r < height; r++) {
			sb.append('\n');
			final int b = up ? (height - 1 - r) : r;
			for (int a = 0; a < width; a++) sb.append(cells[b * width + a].symbol);
		}
		return sb.toString();
	}
}
