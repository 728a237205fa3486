package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * One child placed by an affine transform: the child is evaluated in its local frame and its
 * distance is scaled back by the transform's minimum scale, as a {@link BGroup.Slot} does.
 */
public final class BTransform implements BNode {
    static final MapCodec<BTransform> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Affine.CODEC.fieldOf("transform").forGetter(BTransform::forward),
            BNode.CODEC.fieldOf("child").forGetter(BTransform::child)
    ).apply(i, BTransform::new));

    private final BGroup.Slot slot;

    /** Throws for a degenerate transform. */
    public BTransform(Affine forward, BNode child) {
        this(new BGroup.Slot(child, forward, 0, -1));
    }

    private BTransform(BGroup.Slot slot) {
        this.slot = slot;
    }

    /** The local-to-world transform. */
    public Affine forward() {
        return slot.forward();
    }

    public BNode child() {
        return slot.child();
    }

    @Override
    public String type() {
        return "transform";
    }

    @Override
    public int leafCount() {
        return slot.child().leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        slot.eval(x, y, z, out);
    }

    @Override
    public BNode rounded(double radius) {
        return new BTransform(slot.rounded(radius));
    }

    @Override
    public Aabb bounds(double margin) {
        return slot.bounds(margin);
    }

    @Override
    public @Nullable BNode cull(Aabb box, double margin) {
        BGroup.Slot c = slot.cull(box, margin);
        return c == null ? null : new BTransform(c);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        BNode c = slot.child().restrict(roles);
        return c == null ? null : new BTransform(forward(), c);
    }
}
