/*
 * Checks ContourTracer.trace on small grids drawn as text, starting from the bottom left interior
 * cell. The grid helper maps '1' to frame (1), '0' to interior (2), and any other character or any
 * cell off the drawing to open (0). The statuses tested are ENCLOSED, OPEN, TOO_LARGE and
 * TOO_LONG.
 */
package de.seltavel.wover.portal.impl.detect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ContourTracerTest {
    /** A plane drawn top row first: '1' frame, '0' interior, anything else open. */
    static ContourTracer.Grid grid(String... rows) {
        return (a, b) -> {
            // Rows are drawn top first while b counts up from the bottom, so in a 5-row drawing b
            // = 0 is row 4.
            int row = rows.length - 1 - b;
            if (row < 0 || row >= rows.length || a < 0 || a >= rows[row].length()) return 0;
            char c = rows[row].charAt(a);
            return c == '1' ? 1 : c == '0' ? 2 : 0;
        };
    }

    /**
     * The step budget is twice the sum of the limits, so limits 2 and 3 allow 10 steps, enough to
     * walk the boundary of an interior that fits.
     */
    static ContourTracer.Status trace(ContourTracer.Grid grid, int limitA, int limitB) {
        // start at the bottom-left interior cell with the wall to the west
        return ContourTracer.trace(grid, 1, 1, ContourTracer.directionOf(-1, 0), 2 * (limitA + limitB), limitA, limitB).status();
    }

    @Test
    void aFramedInteriorIsEnclosedAndLeaksAreOpen() {
        ContourTracer.Grid frame = grid("1111", "1001", "1001", "1001", "1111");
        assertEquals(ContourTracer.Status.ENCLOSED, trace(frame, 2, 3));
        // The interior is 3 high, so a height limit of 2 gives TOO_LARGE.
        assertEquals(ContourTracer.Status.TOO_LARGE, trace(frame, 2, 2));
        // The '.' at column 3, b = 2, replaces a right-hand frame cell, so the wall has a gap and
        // the trace is OPEN.
        assertEquals(ContourTracer.Status.OPEN, trace(grid("1111", "1001", "100.", "1001", "1111"), 2, 3));
        // A budget of only 3 steps runs out before the 2×3 interior's boundary is closed.
        ContourTracer.Result r = ContourTracer.trace(frame, 1, 1, ContourTracer.directionOf(-1, 0), 3, 2, 3);
        assertEquals(ContourTracer.Status.TOO_LONG, r.status());
    }
}
