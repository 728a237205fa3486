package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Everything above {@code top} runs vertically, with the shape the child has at that height.
 * The silhouette is the child's cross-section, stretched upwards.
 */
public final class BColumn implements BNode {
    static final MapCodec<BColumn> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            Codec.DOUBLE.fieldOf("top").forGetter(n -> n.top)
    ).apply(i, BColumn::new));

    private final BNode child;
    private final double top;

    public BColumn(BNode child, double top) {
        this.child = child;
        this.top = top;
    }

    @Override
    public String type() {
        return "column";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        // Points above top sample the child at height top, so with top=10 a query at y=15 reads
        // the child at y=10; points below are unchanged.
        child.eval(x, Math.min(y, top), z, out);
    }

    @Override
    public BNode rounded(double amount) {
        return new BColumn(child.rounded(amount), top);
    }

    @Override
    public Aabb bounds(double margin) {
        Aabb b = child.bounds(margin);
        if (b.isEmpty()) return b;
        // The column runs upward without end, so maxY is infinite; an empty child stays empty.
        return new Aabb(b.minX(), b.minY(), b.minZ(), b.maxX(), Double.POSITIVE_INFINITY, b.maxZ());
    }

    @Override
    public @Nullable BNode cull(Aabb box, double margin) {
        // Below the plane nothing changes. Above it every point samples the child at
        // {@code top}, so a box reaching above the plane is clamped to the slab just under it.
        Aabb wide = new Aabb(box.minX(), Math.min(box.minY(), top - 1), box.minZ(),
                box.maxX(), Math.min(box.maxY(), top), box.maxZ());
        // A box wholly at or below top sees the child unchanged and is culled as is.
        BNode c = child.cull(box.maxY() <= top ? box : wide, margin);
        return c == null ? null : new BColumn(c, top);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        BNode c = child.restrict(roles);
        return c == null ? null : new BColumn(c, top);
    }
}
