/*
 * Records which cells of a width x height box are interior as bits in a long array; the nested
 * Builder sets bits and build() freezes a copy into an immutable mask. Cell (a, b) is bit b *
 * width + a, in word bit >> 6 at position bit & 63. The hash is computed once in the constructor
 * and compared first in equals.
 */
package de.seltavel.wover.portal.api.shape;

import java.util.Arrays;

/**
 * Bit set of interior cells inside a rectangular {@code width x height} box.
 *
 * <p>Rows are packed tightly with no stride, so two masks of the same size are
 * identical exactly when their words are identical.
 */
public final class InteriorMask {

	private final int width;
	private final int height;
	private final long[] words;
	private final int hash;

	private InteriorMask(int width, int height, long[] words) {
		this.width = width;
		this.height = height;
		this.words = words;
		this.hash = 31 * (31 * width + height) + Arrays.hashCode(words);
	}

	public static Builder builder(int width, int height) {
		return new Builder(width, height);
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	public boolean get(int a, int b) {
		// Coordinates outside the box read as not interior instead of throwing.
		if (a < 0 || b < 0 || a >= width || b >= height) return false;
		// In a 3x2 mask, cell (2, 1) is bit 5 of word 0.
		final int bit = b * width + a;
		return (words[bit >> 6] & (1L << (bit & 63))) != 0L;
	}

	public int count() {
		int n = 0;
		for (final long word : words) n += Long.bitCount(word);
		return n;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof InteriorMask m
				&& m.hash == this.hash
				&& m.width == this.width
				&& m.height == this.height
				&& Arrays.equals(m.words, this.words);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public String toString() {
		return "InteriorMask[" + width + "x" + height + ", " + count() + " cells]";
	}

	public static final class Builder {
		private final int width;
		private final int height;
		private final long[] words;

		private Builder(int width, int height) {
			this.width = width;
			this.height = height;
			// A 10x7 box needs 70 bits, so (70 + 63) >> 6 gives 2 words; the floor of 1 keeps an
			// empty box at one word.
			this.words = new long[Math.max(1, (width * height + 63) >> 6)];
		}

		/**
		 * Callers must pass a in [0, width) and b in [0, height).
		 */
		public Builder set(int a, int b) {
			final int bit = b * width + a;
			words[bit >> 6] |= 1L << (bit & 63);
			return this;
		}

		public InteriorMask build() {
			// Cloning means later set calls on this builder cannot change an already built mask.
			return new InteriorMask(width, height, words.clone());
		}
	}
}
