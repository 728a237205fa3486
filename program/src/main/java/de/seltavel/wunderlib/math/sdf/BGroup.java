package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A union with <b>per-slot transforms</b> and per-slot {@code (index, priority)}. With {@code k > 0} it is a smooth
 * union; with {@code k == 0} the pieces keep whole.
 *
 * <p>Each child is evaluated in the slot's local frame and its distance is scaled back by the transform's minimum
 * scale. Where several slots contain a point, the one with the highest priority decides the hit's metadata (ties go
 * to the later slot).</p>
 */
public final class BGroup implements BNode {
    /**
     * The blend width k defaults to 0, which makes the group a hard union.
     */
    static final MapCodec<BGroup> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Slot.CODEC.listOf().fieldOf("slots").forGetter(g -> g.slots),
            Codec.DOUBLE.optionalFieldOf("k", 0.0).forGetter(g -> g.k)
    ).apply(i, BGroup::new));

    /**
     * One child placed by an optional transform and carrying a priority and an index. The inverse
     * and the scale factor are derived once, in the constructor.
     */
    public static final class Slot {
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
                BNode.CODEC.fieldOf("child").forGetter(s -> s.child),
                Affine.CODEC.optionalFieldOf("transform").forGetter(s -> Optional.ofNullable(s.forward)),
                Codec.INT.optionalFieldOf("priority", 0).forGetter(s -> s.priority),
                Codec.INT.optionalFieldOf("index", -1).forGetter(s -> s.index)
        ).apply(i, (child, transform, priority, index) -> new Slot(child, transform.orElse(null), priority, index)));

        private final BNode child;
        /** Local-to-world transform; {@code null} means identity. */
        @Nullable
        private final Affine forward;
        @Nullable
        private final Affine inverse;
        /** The local-frame {@link Affine#minScale()}: multiply local distances by it to get world distances. */
        private final double factor;
        private final int priority;
        /** The slot's index, or {@code -1} for none. */
        private final int index;

        public Slot(BNode child, @Nullable Affine forward, int priority, int index) {
            this.child = child;
            this.forward = forward;
            this.inverse = forward == null ? null : forward.inverse();
            this.factor = forward == null ? 1 : forward.minScale();
            // Negated so that a NaN scale is rejected along with zero and negative ones.
            if (!(factor > 0)) {
                throw new IllegalArgumentException("The transform is degenerate");
            }
            this.priority = priority;
            this.index = index;
        }

        public BNode child() {
            return child;
        }

        /** The local-to-world transform ({@code null} when the slot is placed at identity). */
        @Nullable
        public Affine forward() {
            return forward;
        }

        public int index() {
            return index;
        }

        /**
         * The distance comes back in world units: a local distance of 3 under a factor of 2
         * reports 6.
         */
        void eval(double x, double y, double z, SdfHit out) {
            if (inverse == null) {
                child.eval(x, y, z, out);
            } else {
                child.eval(inverse.applyX(x, y, z), inverse.applyY(x, y, z), inverse.applyZ(x, y, z), out);
                out.d *= factor;
                // local-frame directions become world directions by following the forward transform
                if (out.slopeDir >= 0) out.slopeDir = forward.transformDirection(out.slopeDir);
            }
            // The child evaluates first, so an index a nested slot already wrote is kept over this
            // one. The +1 in the hash makes index 0 still change the instance.
            if (index >= 0) {
                if (out.index < 0) out.index = index;
                // mixes the slot index into the hit's instance hash
                out.instance = out.instance * -1640531535 + index + 1;
            }
        }

        Aabb bounds(double margin) {
            // The margin is in world units and the child works in local ones. With a factor of 2,
            // a margin of 4 asks the child for 2.
            Aabb b = child.bounds(margin / factor);
            return forward == null ? b : b.transform(forward);
        }

        Slot rounded(double r) {
            // The radius converts to local units the same way: with scale 2, r = 1 rounds the
            // child by 0.5. NaN is treated as a scale that differs per axis.
            var s = forward == null ? 1 : forward.uniformScale();
            if (Double.isNaN(s)) throw new IllegalArgumentException(
                    "round needs a uniform scale: the radius cannot follow a scale that stretches the axes "
                            + "differently; round the child inside the scale instead"
            );
            return new Slot(child.rounded(r / s), forward, priority, index);
        }

        @Nullable
        Slot cull(Aabb box, double margin) {
            // The box moves into the local frame, and the margin becomes local units.
            var c = child.cull(inverse == null ? box : box.transform(inverse), margin / factor);
            return c == null ? null : new Slot(c, forward, priority, index);
        }
    }

    /** The reach a table was built for, the per-slot boxes and the near-band boxes per step. */
    private record Prune(double reach, Aabb[] boxes, double[] steps, Aabb[][] near) {
    }

    /** Near-band widening fractions of the reach. */
    private static final double[] NEAR_STEPS = {0.0, 0.25, 0.5};

    private final List<Slot> slots;
    private final double k;

    /**
     * Box table for the last reach, built lazily. The table is immutable, so racing builds simply publish equivalent
     * tables.
     */
    private volatile Prune prune;

    public BGroup(List<Slot> slots, double k) {
        // Copied, so later changes to the caller's list do not reach this group.
        this.slots = List.copyOf(slots);
        this.k = k;
    }

    public List<Slot> slots() {
        return slots;
    }

    /** The world bounds of each slot, grown by the margin. */
    public List<Aabb> slotBounds(double margin) {
        List<Aabb> l = new ArrayList<>(slots.size());
        for (var s : slots) l.add(s.bounds(margin));
        return l;
    }

    @Override
    public String type() {
        return "group";
    }

    @Override
    public int leafCount() {
        int n = 0;
        for (var s : slots) n += s.child.leafCount();
        return n;
    }

    /**
     * The box table for a reach, rebuilt whenever the reach differs from the cached one. Near-band boxes are only
     * built for a hard union ({@code k <= 0}) with a positive reach.
     */
    private Prune pruneFor(double reach) {
        // The volatile field is read once so that the check and the return use the same table.
        var p = prune;
        // Exact double comparison: alternating between two reaches rebuilds the table every time.
        if (p == null || p.reach != reach) {
            Aabb[] boxes = new Aabb[slots.size()];
            for (int i = 0; i < boxes.length; i++) {
                // widened by k because the smooth union pulls distances below the member minimum
                boxes[i] = slots.get(i).bounds(reach + k);
            }
            double[] steps = null;
            Aabb[][] near = null;
            // Bands are built only for a hard union. A NaN k also counts as hard here, while a
            // reach of 0 or below gets none.
            if (!(k > 0) && reach > 0) {
                steps = new double[NEAR_STEPS.length];
                near = new Aabb[NEAR_STEPS.length][boxes.length];
                for (int n = 0; n < steps.length; n++) {
                    steps[n] = NEAR_STEPS[n] * reach;
                    // For reach 8 the steps are 0, 2 and 4. near[0] holds the bare slot bounds.
                    for (int i = 0; i < boxes.length; i++) near[n][i] = slots.get(i).bounds(steps[n]);
                }
            }
            prune = p = new Prune(reach, boxes, steps, near);
        }
        return p;
    }

    /**
     * Hard-union evaluation in two passes: the first walks the slots whose unwidened box contains the point, the
     * second (skipped once the point is inside) the remaining slots whose band-widened box still contains it. The
     * nearest slot gives the distance (ties go to the earlier slot); the highest-priority containing slot gives the
     * metadata (ties go to the later slot).
     */
    private void evalNearest(double x, double y, double z, SdfHit out, Prune p) {
        // Slots whose bare box contains the point are tried first, because they are the likeliest
        // to be nearest.
        Aabb[] own = p.near[0];
        var tmp = out.acquire();
        var inside = out.acquire();
        var near = out.acquire();
        // 1e30 stands for "no distance yet", the same bound BLabel treats as far.
        double acc = 1e30;
        int insideAt = -1, nearAt = -1, insidePriority = 0;
        int n = slots.size();
        // The second pass runs only while the point is still outside every slot evaluated so far.
        for (int pass = 0; pass < 2 && !(pass == 1 && acc <= 0); pass++) {
            for (int i = 0; i < n; i++) {
                if (!own[i].contains(x, y, z)) {
                    if (pass == 0) continue;
                    if (acc <= 0) break; // inside for sure: no further member can change the minimum
                    // pick the tightest band that still covers the current distance
                    var boxes = p.boxes;
                    // The smallest step that is at least acc is used, or the full reach if none
                    // is. With reach 8: acc 1 uses step 2, acc 3 uses step 4, and acc 5 uses the
                    // reach boxes.
                    for (int s = 1; s < p.steps.length; s++) {
                        if (p.steps[s] >= acc) {
                            boxes = p.near[s];
                            break;
                        }
                    }
                    if (!boxes[i].contains(x, y, z)) continue;
                } else if (pass == 1) continue;
                var s = slots.get(i);
                s.eval(x, y, z, tmp);
                double d = tmp.d;
                // Pass 1 can visit lower indices after higher ones, so ties compare indices
                // explicitly to keep the earlier slot.
                if (nearAt < 0 || d < acc || d == acc && i < nearAt) {
                    near.copyResult(tmp);
                    nearAt = i;
                    acc = d;
                }
                // Same reasoning: the explicit i > insideAt keeps "later slot wins" regardless of
                // visiting order.
                if (d <= 0 && (insideAt < 0 || s.priority > insidePriority || s.priority == insidePriority && i > insideAt)) {
                    inside.copyResult(tmp);
                    insidePriority = s.priority;
                    insideAt = i;
                }
            }
        }
        // No slot's box contained the point.
        if (nearAt < 0) out.setFar();
        else {
            out.copyResult(insideAt >= 0 ? inside : near);
            // The distance always comes from the nearest slot, even when an inside slot supplies
            // the metadata.
            out.d = acc;
        }
        // One release for each of the three acquires.
        out.release();
        out.release();
        out.release();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        double reach = out.ctx.reach();
        // Pruning is skipped for an infinite reach and for fewer than two slots.
        var p = Double.isInfinite(reach) || slots.size() < 2 ? null : pruneFor(reach);
        // Reference hits always take the full path below.
        if (p != null && p.near != null && !out.isReference()) {
            evalNearest(x, y, z, out, p);
            return;
        }
        var boxes = p == null ? null : p.boxes;

        var tmp = out.acquire();
        var inside = out.acquire();
        var near = out.acquire();
        boolean any = false, hasInside = false, hasNear = false;
        double acc = 1e30, nearD = 1e30;
        int insidePriority = 0;
        for (int i = 0; i < slots.size(); i++) {
            // slots whose reach box does not contain the point are skipped
            if (boxes != null && !boxes[i].contains(x, y, z)) continue;
            var s = slots.get(i);
            s.eval(x, y, z, tmp);
            double d = tmp.d;
            // The first evaluated distance seeds the accumulator, so the 1e30 start never enters
            // smin.
            acc = !any ? d : k > 0 ? BNode.smin(acc, d, k) : Math.min(acc, d);
            any = true;
            // the nearest surface is a hit even when the smooth union rises above it on a seam
            if (!hasNear || d < nearD) {
                near.copyResult(tmp);
                nearD = d;
                hasNear = true;
            }
            // the highest-priority containing slot decides the metadata (ties: the later slot)
            if (d <= 0 && (!hasInside || s.priority >= insidePriority)) {
                inside.copyResult(tmp);
                insidePriority = s.priority;
                hasInside = true;
            }
        }
        if (!any) out.setFar();
        else {
            out.copyResult(hasInside ? inside : near);
            // The blended distance replaces the metadata slot's own distance.
            out.d = acc;
        }
        out.release();
        out.release();
        out.release();
    }

    @Override
    public BNode rounded(double r) {
        List<Slot> rounded = new ArrayList<>(slots.size());
        for (var s : slots) rounded.add(s.rounded(r));
        return new BGroup(rounded, k);
    }

    @Override
    public Aabb bounds(double margin) {
        // the union of the transformed slot bounds
        var b = Aabb.EMPTY;
        // smin can pull the distance up to k/4 below the smaller child
        double m = margin + Math.max(k, 0.0) * 0.25;
        for (var s : slots) b = b.union(s.bounds(m));
        return b;
    }

    @Override
    @Nullable
    public BNode cull(Aabb box, double margin) {
        // widened by k for the smooth union
        List<Slot> kept = new ArrayList<>();
        double m = margin + Math.max(k, 0.0);
        for (var s : slots) {
            var c = s.cull(box, m);
            if (c != null) kept.add(c);
        }
        // Null when no slot survives, so an empty group is never returned.
        return kept.isEmpty() ? null : new BGroup(kept, k);
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        // per slot: drop the slots whose child restricts to nothing, keep the rest with their transform
        List<Slot> kept = new ArrayList<>();
        for (var s : slots) {
            var c = s.child.restrict(roles);
            if (c == null) continue;
            // Building a new Slot recomputes the inverse and the factor from the same transform.
            kept.add(new Slot(c, s.forward, s.priority, s.index));
        }
        return kept.isEmpty() ? null : new BGroup(kept, k);
    }
}
