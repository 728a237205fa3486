/*
 * Evaluates the intersection of child distance fields: the first child writes its full hit into
 * the output, and each further child is evaluated into a borrowed temporary hit that adds only its
 * distance, folded in with max or, when k is positive, smooth max. Bounds, culling and role
 * restriction walk the children the same way and rebuild a new node, so instances are never
 * changed after construction.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The intersection of its children, plain {@code max} or the {@linkplain BNode#smax smooth} variant with {@code k > 0}
 * rounding the creases.
 */
public final class BIntersect implements BNode {
    /**
     * Omitting "k" gives 0, which selects the plain max in eval.
     */
    static final MapCodec<BIntersect> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.listOf().fieldOf("children").forGetter(n -> n.children),
            Codec.DOUBLE.optionalFieldOf("k", 0.0).forGetter(n -> n.k)
    ).apply(i, BIntersect::new));

    private final List<BNode> children;
    private final double k;

    public BIntersect(List<BNode> children, double k) {
        // eval reads the first child without a size check, so an empty list is refused here.
        if (children.isEmpty()) throw new IllegalArgumentException("intersect needs children");
        this.children = List.copyOf(children);
        this.k = k;
    }

    @Override
    public String type() {
        return "intersect";
    }

    @Override
    public int leafCount() {
        int n = 0;
        for (var c : children) n += c.leafCount();
        return n;
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        // The first child's metadata stays in out; later children touch only the distance, so
        // out's index and tags come from children.get(0) alone.
        children.get(0).eval(x, y, z, out);
        if (children.size() == 1) return;
        var tmp = out.acquire();
        double acc = out.d;
        for (int i = 1; i < children.size(); i++) {
            children.get(i).eval(x, y, z, tmp);
            // With hard max, child distances -1 and 0.5 give 0.5: a point inside only one operand
            // is still outside the intersection.
            acc = k > 0 ? BNode.smax(acc, tmp.d, k) : Math.max(acc, tmp.d);
        }
        // The temporary hit is released before out.d is written, keeping acquire and release
        // paired.
        out.release();
        out.d = acc;
    }

    @Override
    public BNode rounded(double r) {
        List<BNode> rounded = new ArrayList<>(children.size());
        for (var c : children) rounded.add(c.rounded(r));
        return new BIntersect(rounded, k);
    }

    @Override
    public Aabb bounds(double margin) {
        // Starting from the infinite box lets each child's bounds narrow the result.
        var b = Aabb.INFINITE;
        for (var c : children) b = b.intersection(c.bounds(margin));
        return b;
    }

    @Override
    @Nullable
    public BNode cull(Aabb box, double margin) {
        // every child at the same margin, widened by k for the smooth intersection
        List<BNode> kept = new ArrayList<>();
        for (var c : children) {
            var r = c.cull(box, margin + Math.max(k, 0.0));
            if (r == null) return null; // one empty operand empties the whole intersection
            kept.add(r);
        }
        return new BIntersect(kept, k);
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        // children that restrict to nothing stay whole; the intersection survives if any child matched
        List<BNode> kept = new ArrayList<>();
        boolean any = false;
        for (var c : children) {
            var r = c.restrict(roles);
            any |= r != null;
            kept.add(r == null ? c : r);
        }
        return any ? new BIntersect(kept, k) : null;
    }
}
