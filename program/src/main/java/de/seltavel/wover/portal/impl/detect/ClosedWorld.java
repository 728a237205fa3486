package de.seltavel.wover.portal.impl.detect;

/**
 * World read for closed-shape matching: classifies a block position by kind bits.
 */
@FunctionalInterface
public interface ClosedWorld {
    /**
     * The kinds are distinct bits, so one position may report several kinds at once. 0 means none
     * of them.
     */
    int K_FRAME = 1;
    int K_INTERIOR = 2;
    /// The block at the position is a variant KEYSTONE.
    int K_KEYSTONE = 4;

    /**
     * Bitmask of {@link #K_FRAME}, {@link #K_INTERIOR} and {@link #K_KEYSTONE} for the position.
     */
    int kind(int x, int y, int z);
}
