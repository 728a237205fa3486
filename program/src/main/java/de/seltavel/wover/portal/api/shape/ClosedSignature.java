package de.seltavel.wover.portal.api.shape;

/**
 * Packed 8-neighbour context around one cell.
 *
 * <p>The signature is a plain {@code int}. Two bits per neighbour encode its
 * class; a <b>care</b> mask says which neighbours are read at all, and the
 * value holds the expected class of every neighbour that was read.
 *
 * <p>Neighbour {@code i} sits at {@link #NEIGHBOUR_A}[i], {@link #NEIGHBOUR_B}[i]
 * and occupies bits {@code 2i} and {@code 2i + 1}.
 */
public final class ClosedSignature {

	/** Neither frame nor interior. */
	public static final int OTHER = 0;
	/** Frame or keystone. */
	public static final int FRAME = 1;
	/** An interior cell. */
	public static final int INTERIOR = 2;

	/**
	 * Neighbour offsets along axis A and B, used by
	 * {@link PortalVariant#anchor}.
	 */
	public static final int[] NEIGHBOUR_A = {-1, 0, 1, -1, 1, -1, 0, 1};
	public static final int[] NEIGHBOUR_B = {-1, -1, -1, 0, 0, 1, 1, 1};

	private ClosedSignature() {
	}

	/** Returns {@code signature} with neighbour {@code index} set to {@code value}. */
	public static int with(int signature, int index, int value) {
		// Bits are only ORed in, so value must be 0 to 3 and the slot must still be empty.
		// Example: index 2, value 2 gives 2 << 4 = 32.
		return signature | (value << (index * 2));
	}

	/** Whether all bits selected by {@code care} equal {@code value}. */
	public static boolean matches(int actual, int care, int value) {
		// Bits of value outside care can never match, so value must lie within care.
		return (actual & care) == value;
	}

	/** Packs a signature into one integer key: care in the high half, value in the low half. */
	public static int key(int care, int value) {
		// Eight neighbours take exactly 16 bits, so care and value do not overlap in the key.
		return (care << 16) | (value & 0xFFFF);
	}

	/** One anchor cell together with its neighbour context. */
	public record Anchor(PortalVariant variant, int a, int b, int care, int value) {
		/** Whether this context matches {@code actual}, see {@link ClosedSignature#matches}. */
		public boolean matches(int actual) {
			return ClosedSignature.matches(actual, this.care, this.value);
		}
	}
}
