/*
 * Shifts the child's signed distance by a Scalar that is read from the hit after the child has
 * filled it. Bounds, culling and role restriction recurse into the child, and culling and
 * restriction rewrap the result with the same amount.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Grows the child by an amount: {@code d - amount}. Positive grows,
 * negative shrinks. The amount is a {@link Scalar} evaluated per hit.
 */
public final class BOffset implements BNode {
    static final MapCodec<BOffset> MAP = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            Scalar.CODEC.fieldOf("amount").forGetter(n -> n.amount)
    ).apply(instance, BOffset::new));

    private final BNode child;
    private final Scalar amount;

    public BOffset(BNode child, Scalar amount) {
        this.child = child;
        this.amount = amount;
    }

    @Override
    public String type() {
        return "offset";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        child.eval(x, y, z, out);
        // The amount is read only after child.eval, so it gets the child's filled hit; a child
        // distance of 3 with an amount of 1 gives 2.
        out.d -= amount.at(out);
    }

    @Override
    public Aabb bounds(double margin) {
        // A margin of 1 with a largest amount of 2 asks the child for margin 3. A shrinking amount
        // is clamped so the margin never goes below zero.
        return child.bounds(Math.max(0, margin + amount.max()));
    }

    @Override
    @Nullable
    public BNode cull(Aabb box, double margin) {
        // maxAbs is used, so a negative amount widens the cull margin as much as a positive one
        // would.
        BNode c = child.cull(box, margin + amount.maxAbs());
        return c == null ? null : new BOffset(c, amount);
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        BNode c = child.restrict(roles);
        return c == null ? null : new BOffset(c, amount);
    }
}
