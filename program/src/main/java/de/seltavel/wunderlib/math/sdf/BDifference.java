/*
 * Subtracts a list of cut shapes from a base shape: evaluation takes the nearest cut's distance,
 * negates it and intersects it with the base, either sharply or through a smooth max of radius k
 * when k is positive. Bounds come from the base alone, and both culling and role restriction drop
 * the whole node once the base is gone.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class BDifference implements BNode {
    static final MapCodec<BDifference> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("base").forGetter(n -> n.base),
            BNode.CODEC.listOf().fieldOf("subtract").forGetter(n -> n.cuts),
            Codec.DOUBLE.optionalFieldOf("k", 0.0).forGetter(n -> n.k)
    ).apply(i, BDifference::new));

    private final BNode base;
    private final List<BNode> cuts;
    private final double k;

    public BDifference(BNode base, List<BNode> cuts, double k) {
        this.base = base;
        // The list is copied, so later changes to the caller's list do not reach this node.
        this.cuts = List.copyOf(cuts);
        this.k = k;
    }

    @Override
    public String type() {
        return "difference";
    }

    @Override
    public int leafCount() {
        int n = base.leafCount();
        for (BNode c : cuts) n += c.leafCount();
        return n;
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        base.eval(x, y, z, out);
        // With no cuts the base result is left untouched.
        if (cuts.isEmpty()) return;

        // The scratch hit is taken from out and given back only after every cut has been
        // evaluated, before out.d is written.
        SdfHit tmp = out.acquire();
        double cut = 1e30;
        for (BNode c : cuts) {
            c.eval(x, y, z, tmp);
            cut = Math.min(cut, tmp.d);
        }
        out.release();

        // A point inside both, with base -3 and cut -1, gets max(-3, 1) = 1 and so lies outside
        // the result.
        out.d = k > 0 ? BNode.smax(out.d, -cut, k) : Math.max(out.d, -cut);
    }

    @Override
    public BNode rounded(double amount) {
        // Only the base is rounded; the cuts keep their sharp edges.
        return new BDifference(base.rounded(amount), cuts, k);
    }

    @Override
    public Aabb bounds(double margin) {
        return base.bounds(margin);
    }

    @Override
    public @Nullable BNode cull(Aabb box, double margin) {
        BNode b = base.cull(box, margin);
        if (b == null) return null;
        List<BNode> kept = new ArrayList<>();
        for (BNode c : cuts) {
            // A cut farther away than the smooth radius cannot reach the box.
            BNode r = c.cull(box, margin + Math.max(k, 0.0));
            if (r != null) kept.add(r);
        }
        // If every cut is culled away, the kept list is empty and eval returns the base as it is.
        return new BDifference(b, kept, k);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        BNode b = base.restrict(roles);
        // Restriction applies to the base only; the cuts are kept unchanged.
        return b == null ? null : new BDifference(b, cuts, k);
    }
}
