package de.seltavel.wover.portal.impl.detect;

import de.seltavel.wover.portal.api.shape.ClosedSignature;
import de.seltavel.wover.portal.api.shape.PortalCell;
import de.seltavel.wover.portal.api.shape.PortalVariant;
import de.seltavel.wover.portal.api.shape.PortalVariants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * Per-axis anchor plans for closed-shape matching, stored together with each anchor's care/value masks so a
 * centre's signature can be tested against them before the exact scan runs.
 */
public final class ClosedPlans {
    private static final AnchorPlan[] NO_PLANS = new AnchorPlan[0];
    private static final int[] NO_INTS = new int[0];
    /**
     * For each axis, plans, care, value, cellA and cellB are parallel arrays, and entry n of each
     * belongs to the same anchor.
     */
    private final AnchorPlan[][] plans = new AnchorPlan[3][];
    private final int[][] care = new int[3][];
    private final int[][] value = new int[3][];
    private final int[][] cellA = new int[3][];
    private final int[][] cellB = new int[3][];

    private ClosedPlans() {
    }

    public static ClosedPlans of(PortalVariants variants) {
        ClosedPlans out = new ClosedPlans();
        for (Direction.Axis axis : Direction.Axis.values()) {
            int i = axis.ordinal();
            List<AnchorPlan> list = new ArrayList<>();
            List<ClosedSignature.Anchor> anchors = new ArrayList<>();
            // The groups are flattened and then re-sorted, so the index order does not depend on
            // the order in which the groups arrive.
            variants.closedAnchors(axis).forEach((key, group) -> {
                for (ClosedSignature.Anchor a : group) anchors.add(a);
            });
            // Sort by mask key, then by anchor cell.
            anchors.sort((x, y) -> {
                // Anchors sharing one mask key end up next to each other. Within a key they are
                // ordered by b, then by a.
                int c = Integer.compare(ClosedSignature.key(x.care(), x.value()),
                        ClosedSignature.key(y.care(), y.value()));
                if (c != 0) return c;
                int b = Integer.compare(x.b(), y.b());
                return b != 0 ? b : Integer.compare(x.a(), y.a());
            });
            // An axis without anchors keeps the shared empty arrays, so size() returns 0 and
            // next() returns -1 at once.
            out.plans[i] = NO_PLANS;
            if (anchors.isEmpty()) {
                out.care[i] = NO_INTS;
                out.value[i] = NO_INTS;
                out.cellA[i] = NO_INTS;
                out.cellB[i] = NO_INTS;
            } else {
                out.care[i] = new int[anchors.size()];
                out.value[i] = new int[anchors.size()];
                out.cellA[i] = new int[anchors.size()];
                out.cellB[i] = new int[anchors.size()];
                for (int n = 0; n < anchors.size(); n++) {
                    ClosedSignature.Anchor a = anchors.get(n);
                    list.add(AnchorPlan.of(a.variant(), a.a(), a.b()));
                    out.care[i][n] = a.care();
                    out.value[i][n] = a.value();
                    out.cellA[i][n] = a.a();
                    out.cellB[i][n] = a.b();
                }
                out.plans[i] = list.toArray(NO_PLANS);
            }
        }
        return out;
    }

    /**
     * Valid indices for plan() and next() run from 0 to size - 1.
     */
    public int size(Direction.Axis axis) {
        return plans[axis.ordinal()].length;
    }

    public AnchorPlan plan(Direction.Axis axis, int index) {
        return plans[axis.ordinal()][index];
    }

    /**
     * @param signature  the centre cell's neighbourhood signature
     * @param centerKind the centre cell's kind bits (see {@link ClosedWorld}); a plan only matches if the centre's
     *                   kind is compatible with the anchor cell
     * @param from       the lowest anchor index not yet tried
     * @return the next anchor index that matches, or -1
     */
    public int next(
            ClosedWorld world, Direction.Axis axis, int signature, int centerKind,
            int x, int y, int z, int from
    ) {
        // The cheap mask test runs first, then the anchor kind check, then the full scan. The
        // first index passing all three is returned. A negative from is treated as 0.
        int ai = axis.ordinal();
        AnchorPlan[] ps = plans[ai];
        int[] cs = care[ai];
        int[] vs = value[ai];
        int fixed = Plane.f(axis, x, y, z);
        int pa = Plane.a(axis, x, z);
        int pb = Plane.b(axis, y, z);
        for (int n = Math.max(from, 0); n < ps.length; n++) {
            if (!ClosedSignature.matches(signature, cs[n], vs[n])) continue;
            AnchorPlan plan = ps[n];
            // A KEYSTONE anchor needs a keystone at the centre, any other anchor needs a frame block.
            PortalCell anchorCell = plan.variant().cell(plan.a(), plan.b());
            // The anchor is not part of plan.order(), so patternMatches never checks it. This is
            // the only check made on the centre block.
            boolean kindOk = anchorCell == PortalCell.KEYSTONE
                    ? (centerKind & ClosedWorld.K_KEYSTONE) != 0
                    : (centerKind & ClosedWorld.K_FRAME) != 0;
            if (!kindOk) continue;
            // The origin is the centre minus the anchor offset, which puts the anchor cell on the
            // centre. E.g. centre a 10 with anchor a 2 gives origin a 8.
            if (patternMatches(world, plan, pa - plan.a(), pb - plan.b(), fixed)) return n;
        }
        return -1;
    }

    /// Exact classification scan in centre-out order; IGNORED cells are not part of the order.
    public static boolean patternMatches(
            ClosedWorld world, AnchorPlan plan, int originA, int originB, int fixed
    ) {
        // This returns false at the first failing cell, and centre-out order tests near cells
        // before far ones. An empty order always matches.
        PortalVariant v = plan.variant();
        Direction.Axis axis = v.axis();
        int w = v.width();
        for (int idx : plan.order()) {
            // This decodes the row-major index idx = cb * w + ca.
            int ca = idx % w;
            int cb = idx / w;
            int a = originA + ca;
            int b = originB + cb;
            int kind = world.kind(Plane.x(axis, a, fixed), Plane.y(axis, b, fixed), Plane.z(axis, a, b, fixed));
            boolean ok = switch (v.cell(ca, cb)) {
                case FRAME -> (kind & ClosedWorld.K_FRAME) != 0;
                case PORTAL -> (kind & ClosedWorld.K_INTERIOR) != 0;
                case KEYSTONE -> (kind & ClosedWorld.K_KEYSTONE) != 0;
                // Cells of any other kind accept every block.
                default -> true;
            };
            if (!ok) return false;
        }
        return true;
    }
}
