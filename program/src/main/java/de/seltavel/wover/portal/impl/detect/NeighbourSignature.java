package de.seltavel.wover.portal.impl.detect;

import de.seltavel.wover.portal.api.shape.ClosedSignature;

import net.minecraft.core.Direction;

/**
 * The eight in-plane neighbours of a scanned block, packed two bits per cell.
 * Classes: 0 = open space, 1 = frame, 2 = interior.
 */
public final class NeighbourSignature {
    /// The centre cell of the 3x3x3 cube.
    public static final int CENTER = 13;
    /// Neighbour indices of the orthogonal cells in the plane.
    public static final int[] ORTHOGONAL = {1, 3, 4, 6};

    /**
     * PLANE_CELLS[axis][i] is the 3x3x3 cube index of in-plane neighbour i.
     */
    private static final int[][] PLANE_CELLS = new int[3][8];
    private static final int[] PLANE_NEEDED = new int[3];
    private static final int[] CYCLE;
    private static final int[] CYCLE_POS;
    /// [p][q]: bitmask of ring positions strictly between p and q going forward; frame in both arcs
    /// between p and q means the frame separates them on the ring.
    private static final int[][] ARC;

    static {
        for (Direction.Axis axis : Direction.Axis.values()) {
            int needed = 0;
            for (int i = 0; i < 8; ++i) {
                int a = ClosedSignature.NEIGHBOUR_A[i];
                int b = ClosedSignature.NEIGHBOUR_B[i];
                // Each axis maps a and b onto the same world axes as Plane: X uses (x, y), Y uses
                // (x, z) and Z uses (z, y).
                int cell = switch (axis) {
                    case X -> cell(a, b, 0);
                    case Y -> cell(a, 0, b);
                    case Z -> cell(0, b, a);
                };
                PLANE_CELLS[axis.ordinal()][i] = cell;
                needed |= 1 << cell;
            }
            PLANE_NEEDED[axis.ordinal()] = needed;
        }
        // Neighbour indices in ring order around the centre.
        CYCLE = new int[]{0, 1, 2, 4, 7, 6, 5, 3};
        CYCLE_POS = new int[8];
        ARC = new int[8][8];
        // CYCLE_POS is the inverse of CYCLE and maps a neighbour index to its ring position.
        for (int k = 0; k < 8; ++k) CYCLE_POS[CYCLE[k]] = k;
        for (int p = 0; p < 8; ++p)
            for (int q = 0; q < 8; ++q) {
                int m = 0;
                // Ring positions wrap mod 8. E.g. ARC[1][4] is positions 2 and 3, which is 0b1100.
                // ARC[p][p] covers all seven other positions.
                for (int k = (p + 1) & 7; k != q && k != p; k = (k + 1) & 7) m |= 1 << k;
                ARC[p][q] = m;
            }
    }

    private NeighbourSignature() {
    }

    public static int cell(int dx, int dy, int dz) {
        // The cube index runs from 0 to 26 with x changing fastest. (0, 0, 0) gives CENTER, which
        // is 13.
        return (dx + 1) + 3 * (dy + 1) + 9 * (dz + 1);
    }

    public static int cellOf(Direction.Axis axis, int i) {
        return PLANE_CELLS[axis.ordinal()][i];
    }

    /**
     * Bitmask of the cube cells holding the plane's eight neighbours.
     */
    public static int needed(Direction.Axis axis) {
        return PLANE_NEEDED[axis.ordinal()];
    }

    /// Class of one cell from {@link ClosedWorld} kind bits.
    public static int classOfKind(int kind) {
        // Keystones count as frame, and frame wins when both the frame and interior bits are set.
        if ((kind & (ClosedWorld.K_FRAME | ClosedWorld.K_KEYSTONE)) != 0) return 1;
        return (kind & ClosedWorld.K_INTERIOR) != 0 ? 2 : 0;
    }

    /// Fill the class of every cube cell in {@code mask} around (x, y, z), except the centre;
    /// other entries of {@code cube} are left untouched.
    public static void readCube(ClosedWorld world, int x, int y, int z, int mask, int[] cube) {
        // The centre is never read, so cube[CENTER] keeps whatever the caller left there.
        int m = mask & ~(1 << CENTER);
        while (m != 0) {
            // The lowest set bit is taken first, and m &= m - 1 clears it.
            int n = Integer.numberOfTrailingZeros(m);
            m &= m - 1;
            // This is the inverse of cell(). E.g. n = 5 gives (1, 0, -1).
            int dx = n % 3 - 1;
            int dy = n / 3 % 3 - 1;
            int dz = n / 9 - 1;
            cube[n] = classOfKind(world.kind(x + dx, y + dy, z + dz));
        }
    }

    /// Pack the neighbourhood signature from a gathered cube on the given plane.
    public static int encode(Direction.Axis axis, int[] cube) {
        int[] cells = PLANE_CELLS[axis.ordinal()];
        int actual = 0;
        // Neighbour i occupies bits 2i and 2i+1, so a signature uses 16 bits.
        for (int i = 0; i < 8; ++i) actual |= cube[cells[i]] << (i * 2);
        return actual;
    }

    public static int classOf(int signature, int i) {
        return (signature >> (i * 2)) & 3;
    }

    public static int frameCount(int signature) {
        int n = 0;
        for (int i = 0; i < 8; ++i)
            if (classOf(signature, i) == 1) ++n;
        return n;
    }

    /// Whether the frame separates neighbour i on the ring from another orthogonal neighbour that
    /// is not frame.
    public static boolean plugs(int signature, int i) {
        // Bit k of frame marks ring position k, not neighbour index k.
        int frame = 0;
        for (int k = 0; k < 8; ++k)
            if (classOf(signature, CYCLE[k]) == 1) frame |= 1 << k;
        int p = CYCLE_POS[i];
        for (int m : ORTHOGONAL) {
            // Frame neighbours are skipped, while open and interior neighbours both count.
            if (m == i || classOf(signature, m) == 1) continue;
            int q = CYCLE_POS[m];
            // Frame on both arcs means walking the ring from i to m in either direction crosses
            // frame.
            if ((frame & ARC[p][q]) != 0 && (frame & ARC[q][p]) != 0) return true;
        }
        return false;
    }

    /// Match gate: an interior orthogonal neighbour plugged by the frame.
    public static boolean mayCloseFreeShape(int signature) {
        // ClosedFree.nextEnclosed applies the same interior-and-plugged test before it traces.
        for (int i : ORTHOGONAL)
            if (classOf(signature, i) == 2 && plugs(signature, i)) return true;
        return false;
    }
}
