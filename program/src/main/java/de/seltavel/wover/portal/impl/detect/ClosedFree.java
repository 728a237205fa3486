package de.seltavel.wover.portal.impl.detect;

import de.seltavel.wover.portal.api.shape.ClosedSignature;

import net.minecraft.core.Direction;

/**
 * Contour tracing behind the {@link NeighbourSignature} gate: traces only the plausible start directions and
 * answers whether any of them is enclosed.
 */
public final class ClosedFree {
    /**
     * One grid is reused for every trace so tracing allocates nothing. Its fields are set just
     * before each trace.
     */
    private static final PlaneGrid GRID = new PlaneGrid();

    private ClosedFree() {
    }

    private static final class PlaneGrid implements ContourTracer.Grid {
        ClosedWorld world;
        Direction.Axis axis;
        int fixed;

        @Override
        public int classify(int planeA, int planeB) {
            return NeighbourSignature.classOfKind(world.kind(
                    Plane.x(axis, planeA, fixed),
                    Plane.y(axis, planeB, fixed),
                    Plane.z(axis, planeA, planeB, fixed)
            ));
        }
    }

    /**
     * @param signature the centre cell's neighbourhood signature
     * @param from      the lowest neighbour index not yet tried
     * @return the next neighbour index that starts an enclosed trace, or -1
     */
    public static int nextEnclosed(
            ClosedWorld world,
            Direction.Axis axis,
            int x, int y, int z,
            int signature,
            int from,
            int maxA, int maxB
    ) {
        int pa = Plane.a(axis, x, z);
        int pb = Plane.b(axis, y, z);
        // On Y-axis planes both bounds take the larger of maxA and maxB, so the allowed box is
        // square.
        int limitA = axis == Direction.Axis.Y ? Math.max(maxA, maxB) : maxA;
        int limitB = axis == Direction.Axis.Y ? Math.max(maxA, maxB) : maxB;
        // Progressing-move budget for one trace.
        int maxMoves = 2 * (maxA + maxB);
        // maxMoves is the perimeter of a maxA by maxB box, e.g. 4 and 5 give 18. Skipping i < from
        // lets a caller resume after an index it rejected.
        for (int i : NeighbourSignature.ORTHOGONAL) {
            if (i < from) continue;
            if (NeighbourSignature.classOf(signature, i) != 2) continue; // not open from this centre
            if (!NeighbourSignature.plugs(signature, i)) continue;
            int da = ClosedSignature.NEIGHBOUR_A[i];
            int db = ClosedSignature.NEIGHBOUR_B[i];
            GRID.world = world;
            GRID.axis = axis;
            GRID.fixed = Plane.f(axis, x, y, z);
            // The walk starts on the neighbour with its wall direction pointing back at the
            // centre, so the centre is the first cell probed on the left.
            long raw = ContourTracer.traceRaw(GRID, pa + da, pb + db, ContourTracer.directionOf(-da, -db),
                    maxMoves, limitA, limitB);
            // This is cleared so the shared grid keeps no reference to the world between calls.
            GRID.world = null;
            if (ContourTracer.statusOf(raw) == ContourTracer.Status.ENCLOSED.ordinal()) return i;
        }
        return -1;
    }
}
