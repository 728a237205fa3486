package de.seltavel.wover.portal.api.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The exact shape of a portal frame: width and height and which of the grid
 * cells are frame ({@code 1}), opening ({@code 0}), ignored ({@code X}) or
 * keystone ({@code K}).
 *
 * <p>Shapes are normalized ({@link #parse}), checked — only 1, 0, X or K, a
 * rectangle, at least one interior cell, every interior cell enclosed by
 * frame or keystone on all four sides, and all interior cells connected —
 * and immutable.
 */
public final class PortalShape {

	/**
	 * The four orthogonal neighbour offsets, as x and y steps.
	 */
	private static final int[] DX = {1, -1, 0, 0};
	private static final int[] DY = {0, 0, 1, -1};

	/**
	 * Encoded as a list of rows; each row is either a string of
	 * {@code 1/0/X/K} or a list of the numbers 0 and 1. Encoding always
	 * writes strings.
	 */
	public static final Codec<PortalShape> CODEC = Codec.either(Codec.STRING, Codec.INT.listOf())
			.listOf()
			.flatXmap(PortalShape::fromEntries, shape -> DataResult.success(shape.encodeRows()));

	private final int width;
	private final int height;
	private final PortalCell[] cells;
	/**
	 * Caches for variants(). Volatile so a reader sees a fully published reference. Two threads
	 * may both compute a value, and the later write wins.
	 */
	private volatile PortalVariants vertical;
	private volatile PortalVariants horizontal;

	private PortalShape(int width, int height, PortalCell[] cells) {
		this.width = width;
		this.height = height;
		this.cells = cells;
	}

	/**
	 * Strings are written because number rows cannot hold X or K.
	 */
	private List<Either<String, List<Integer>>> encodeRows() {
		final List<Either<String, List<Integer>>> rows = new ArrayList<>(height);
		for (final String row : rows()) rows.add(Either.left(row));
		return rows;
	}

	/**
	 * Turns the decoded rows back into a shape: strings are used as rows
	 * directly, number lists become digit rows, so both forms feed the same
	 * parser. A number other than 0 or 1 is an error.
	 */
	private static DataResult<PortalShape> fromEntries(List<Either<String, List<Integer>>> entries) {
		final List<String> rows = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			final Either<String, List<Integer>> entry = entries.get(i);
			if (entry.left().isPresent()) {
				rows.add(entry.left().get());
				continue;
			}
			final int rowIndex = i;
			final StringBuilder row = new StringBuilder();
			// An empty number list becomes an empty row, which parse then rejects.
			for (final int v : entry.right().get()) {
				if (v == 0) row.append('0');
				else if (v == 1) row.append('1');
				else return DataResult.error(() -> "Row " + rowIndex + " of the shape contains the number " + v
						+ ", only 0 (interior) and 1 (frame) are allowed in a number row");
			}
			rows.add(row.toString());
		}
		return parse(rows);
	}

	/**
	 * Parses and validates a shape, one row per string. Whitespace is removed
	 * and all rows need the same length.
	 *
	 * @return the shape, or a readable error that names the broken position
	 */
	public static DataResult<PortalShape> parse(List<String> rows) {
		if (rows.isEmpty()) {
			return DataResult.error(() -> "A shape needs at least one row");
		}
		final List<String> clean = new ArrayList<>(rows.size());
		// All whitespace is dropped, so "1 0 1" and "101" are the same row. A row of only spaces
		// becomes empty.
		for (final String row : rows) clean.add(row.replaceAll("\\s+", ""));
		// Row 0 sets the width that every other row must match.
		final int w = clean.get(0).length();
		final int h = clean.size();
		if (w == 0) {
			return DataResult.error(() -> "Row 0 of the shape is empty");
		}
		final PortalCell[] cells = new PortalCell[w * h];
		for (int y = 0; y < h; y++) {
			final String row = clean.get(y);
			if (row.length() != w) {
				final int yy = y;
				return DataResult.error(() -> "Row " + yy + " of the shape has " + row.length()
						+ " cells, but row 0 has " + w + ". All rows need the same length");
			}
			for (int x = 0; x < w; x++) {
				final PortalCell cell = PortalCell.fromSymbol(row.charAt(x));
				if (cell == null) {
					final int xx = x;
					final int yy = y;
					final char c = row.charAt(x);
					return DataResult.error(() -> "Unknown cell '" + c + "' in row " + yy + ", column " + xx
							+ ". Use 1 (frame), 0 (interior), X (ignored) or K (keystone)");
				}
				// Row-major storage. With w = 4, cell (x=1, y=2) is at index 9.
				cells[y * w + x] = cell;
			}
		}
		// Only shapes that pass validate leave parse.
		return validate(new PortalShape(w, h, cells));
	}

	public static DataResult<PortalShape> parse(String... rows) {
		return parse(Arrays.asList(rows));
	}

	/** Builds a shape from explicit cells. */
	public static DataResult<PortalShape> of(PortalCell[][] rows) {
		// Goes through the symbols and parse, so explicit cells get the same checks and error
		// messages, including for rows of unequal length.
		final String[] s = new String[rows.length];
		for (int y = 0; y < rows.length; y++) {
			StringBuilder sb = new StringBuilder();
			for (PortalCell cell : rows[y]) sb.append(cell.symbol);
			s[y] = sb.toString();
		}
		return parse(s);
	}

	/**
	 * Validates the shape: at least one interior cell, every interior cell
	 * sealed on all four sides, and one single connected interior.
	 */
	private static DataResult<PortalShape> validate(PortalShape s) {
		final int w = s.width;
		final int h = s.height;

		// The first interior cell in row-major order seeds the connectivity walk below.
		int first = -1;
		int interior = 0;
		for (int i = 0; i < s.cells.length; i++) {
			if (s.cells[i] == PortalCell.PORTAL) {
				interior++;
				if (first < 0) first = i;
			}
		}
		if (interior == 0) {
			return DataResult.error(() -> "The shape has no interior (0) cell");
		}
		// Every interior cell must not lie on the edge of the grid and must not
		// touch an ignored cell in any of the four directions.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (s.cells[y * w + x] != PortalCell.PORTAL) continue;
				for (int d = 0; d < 4; d++) {
					final int nx = x + DX[d];
					final int ny = y + DY[d];
					final int cx = x;
					final int cy = y;
					if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
						return DataResult.error(() -> "The interior cell at column " + cx + ", row " + cy
								+ " is at the edge of the shape and would leak. Surround the interior with 1 or K");
					}
					if (s.cells[ny * w + nx] == PortalCell.IGNORED) {
						return DataResult.error(() -> "The interior cell at column " + cx + ", row " + cy
								+ " touches an X cell at column " + nx + ", row " + ny
								+ " and would leak. Surround the interior with 1 or K");
					}
				}
			}
		}
		// The interior must form one connected component.
		final boolean[] seen = new boolean[w * h];
		// Cells are marked seen when pushed, so each is pushed at most once and w * h slots are
		// enough.
		final int[] stack = new int[w * h];
		int sp = 0;
		int reached = 0;
		stack[sp++] = first;
		seen[first] = true;
		while (sp > 0) {
			final int i = stack[--sp];
			reached++;
			final int x = i % w;
			final int y = i / w;
			for (int d = 0; d < 4; d++) {
				final int nx = x + DX[d];
				final int ny = y + DY[d];
				if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
				final int ni = ny * w + nx;
				if (!seen[ni] && s.cells[ni] == PortalCell.PORTAL) {
					seen[ni] = true;
					stack[sp++] = ni;
				}
			}
		}
		// Any interior cell not reached lies in a separate island.
		if (reached != interior) {
			final int r = reached;
			final int total = interior;
			return DataResult.error(() -> "The interior (0) cells are not connected: " + r + " of " + total
					+ " cells are reachable from the first one");
		}
		return DataResult.success(s);
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	/**
	 * Unchecked: x and y must lie within width and height.
	 */
	public PortalCell cell(int x, int y) {
		return cells[y * width + x];
	}

	public int count(PortalCell type) {
		int n = 0;
		for (final PortalCell c : cells) {
			if (c == type) n++;
		}
		return n;
	}

	public boolean hasKeystone() {
		return count(PortalCell.KEYSTONE) > 0;
	}

	/** The shape rows, first row first. */
	public List<String> rows() {
		final List<String> rows = new ArrayList<>(height);
		for (int y = 0; y < height; y++) {
			final StringBuilder sb = new StringBuilder(width);
			for (int x = 0; x < width; x++) sb.append(cells[y * width + x].symbol);
			rows.add(sb.toString());
		}
		return rows;
	}

	/**
	 * The variants of this shape for the given orientation (see
	 * {@link PortalVariants}). Computed once per orientation and cached.
	 */
	public PortalVariants variants(PortalOrientation orientation) {
		if (orientation == PortalOrientation.VERTICAL) {
			PortalVariants v = vertical;
			// Check-then-set without locking; see the cache fields.
			if (v == null) vertical = v = PortalVariants.of(this, orientation);
			return v;
		}
		PortalVariants v = horizontal;
		if (v == null) horizontal = v = PortalVariants.of(this, orientation);
		return v;
	}

	@Override
	public boolean equals(Object o) {
		// The cached variants are left out, since they follow from the cells.
		return o instanceof PortalShape s
				&& s.width == this.width
				&& s.height == this.height
				&& Arrays.equals(s.cells, this.cells);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * width + height) + Arrays.hashCode(cells);
	}

	@Override
	public String toString() {
		return String.join("/", rows());
	}
}
