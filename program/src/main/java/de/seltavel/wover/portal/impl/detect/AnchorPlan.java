package de.seltavel.wover.portal.impl.detect;

import de.seltavel.wover.portal.api.shape.PortalCell;
import de.seltavel.wover.portal.api.shape.PortalVariant;

import java.util.Arrays;

/**
 * One closed-shape variant prepared for matching: the shape is anchored at cell (a, b) and the remaining
 * non-IGNORED cells are arranged outward by Manhattan distance from the anchor.
 */
public record AnchorPlan(
        PortalVariant variant,
        int a, int b,
        /// Non-IGNORED, non-anchor cell indices (cb * width + ca), sorted by Manhattan distance from the anchor.
        int[] order
) {
    /**
     * Each cell is keyed as (dist << 32) | index, so one long sort orders cells by Manhattan
     * distance and breaks ties by row-major index. E.g. width 4, anchor (1, 0), cell (2, 3): dist
     * 4, index 14, key (4 << 32) | 14.
     */
    public static AnchorPlan of(PortalVariant variant, int anchorA, int anchorB) {
        int width = variant.width();
        int height = variant.height();
        long[] keyed = new long[width * height];
        int n = 0;
        for (int cb = 0; cb < height; ++cb)
            for (int ca = 0; ca < width; ++ca) {
                if (ca == anchorA && cb == anchorB) continue;
                PortalCell cell = variant.cell(ca, cb);
                if (cell == PortalCell.IGNORED) continue;
                int dist = Math.abs(ca - anchorA) + Math.abs(cb - anchorB);
                keyed[n++] = ((long) dist << 32) | (long) (cb * width + ca);
            }
        // Only the first n entries are filled, because the anchor and IGNORED cells leave the tail
        // unused.
        java.util.Arrays.sort(keyed, 0, n);
        int[] order = new int[n];
        // The low 32 bits hold the index, which is never negative, so the cast recovers it
        // exactly.
        for (int i = 0; i < n; ++i) order[i] = (int) keyed[i];
        return new AnchorPlan(variant, anchorA, anchorB, order);
    }
}
