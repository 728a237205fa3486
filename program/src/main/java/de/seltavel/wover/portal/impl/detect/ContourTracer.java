package de.seltavel.wover.portal.impl.detect;

/**
 * Contour following on one 2D plane. The walker keeps frame on one side, counts left turns as +1 and right turns
 * as -1, and reports a closed loop with a total of -4 as enclosed.
 *
 * <p>The core works on primitive plane coordinates so it can be called without allocating; supply a {@link Grid}
 * for the plane to classify.
 */
public final class ContourTracer {
    /**
     * Classifies one plane position: 0 = open space, 1 = frame, 2 = interior (walkable).
     */
    @FunctionalInterface
    public interface Grid {
        int classify(int planeA, int planeB);
    }

    public enum Status {
        ENCLOSED,
        ISLAND,
        OPEN,
        TOO_LONG,
        TOO_LARGE
    }

    /**
     * @param steps the tracing steps taken to decide
     */
    public record Result(Status status, int steps) {
    }

    /**
     * Direction d steps by (DA[d], DB[d]). d + 1 mod 4 is a left turn and d + 3 mod 4 is a right
     * turn.
     */
    public static final int[] DA = {1, 0, -1, 0};
    public static final int[] DB = {0, 1, 0, -1};

    private ContourTracer() {
    }

    /**
     * Direction index of the step {@code (da, db)}.
     */
    public static int directionOf(int da, int db) {
        // When da is non-zero only its sign is used. The step (0, 0) yields 3.
        return da > 0 ? 0 : da < 0 ? 2 : db > 0 ? 1 : 3;
    }

    public static Result trace(
            Grid grid,
            int startA, int startB,
            int wallDir, int maxMoves, int limitA, int limitB
    ) {
        long r = traceRaw(grid, startA, startB, wallDir, maxMoves, limitA, limitB);
        return new Result(Status.values()[statusOf(r)], stepsOf(r));
    }

    /**
     * The five status ordinals fit in the low 8 bits. The step count sits above them and is read
     * back with an unsigned shift.
     */
    public static int statusOf(long raw) { return (int) (raw & 0xFF); }

    public static int stepsOf(long raw) { return (int) (raw >>> 8); }

    private static long result(Status status, int steps) {
        return ((long) steps << 8) | status.ordinal();
    }

    /**
     * Allocation-free core: the packed result {@code (steps << 8) | statusOrdinal}. {@code maxMoves} is the
     * progressing-move budget and {@code limitA/B} the largest bounding box the walk may cover.
     */
    public static long traceRaw(
            Grid grid,
            int startA, int startB,
            int wallDir, int maxMoves, int limitA, int limitB
    ) {
        int pa = startA;
        int pb = startB;
        // The heading starts one right turn from wallDir, so the first left probe looks in
        // wallDir.
        int h = wallDir + 3 & 3;
        int h0 = h;
        int minA = pa;
        int maxA = pa;
        int minB = pb;
        int maxB = pb;
        int turning = 0;
        int moves = 0;
        int steps = 0;
        // A walker with no way forward only turns right, and this cap ends that. E.g. maxMoves 18
        // allows 80 steps.
        int maxSteps = 4 * maxMoves + 8; // also bounds turning in place
        do {
            int left = h + 1 & 3;
            int la = pa + DA[left];
            int lb = pb + DB[left];
            boolean moved = false;
            int lc = grid.classify(la, lb);
            // An open cell beside the path means the region leaks, so the trace stops here.
            if (lc == 0) return result(Status.OPEN, steps);
            if (lc == 2) { // curve left
                h = left;
                turning++;
                pa = la;
                pb = lb;
                moved = true;
            } else {
                int fa = pa + DA[h];
                int fb = pb + DB[h];
                int fc = grid.classify(fa, fb);
                if (fc == 0) return result(Status.OPEN, steps);
                if (fc == 2) { // straight ahead
                    pa = fa;
                    pb = fb;
                    moved = true;
                } else { // blocked: turn right, no progress
                    h = h + 3 & 3;
                    turning--;
                }
            }
            if (++steps > maxSteps) return result(Status.TOO_LONG, steps);
            if (moved) {
                if (++moves > maxMoves) return result(Status.TOO_LONG, steps);
                // A move changes only one coordinate by one, so else-if is enough for each bound.
                if (pa < minA) minA = pa;
                else if (pa > maxA) maxA = pa;
                if (pb < minB) minB = pb;
                else if (pb > maxB) maxB = pb;
                // Spans are inclusive, so a limit of 5 allows a span of exactly 5 cells.
                if (maxA - minA + 1 > limitA || maxB - minB + 1 > limitB) {
                    return result(Status.TOO_LARGE, steps);
                }
            }
        } while (pa != startA || pb != startB || h != h0);
        // The loop ends only when the walker is back on its start cell with its start heading. A
        // net turn of -4 is ENCLOSED and any other total is ISLAND.
        return result(turning == -4 ? Status.ENCLOSED : Status.ISLAND, steps);
    }
}
