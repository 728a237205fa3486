/*
 * Wraps a child node and turns its solid into a layer just inside its surface, reshaping the
 * distance after the child has filled the hit; bounds and leaf count come from the child, and cull
 * and restrict rewrap whatever the child returns, or give null when it does.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A hollow shape: the child's surface thickened inward by {@code thickness}. When the
 * context asks for filled shapes the child's distance passes unchanged. No material,
 * the roles pass through.
 */
public final class BShell implements BNode {
    static final MapCodec<BShell> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            Codec.DOUBLE.fieldOf("thickness").forGetter(n -> n.thickness)
    ).apply(i, BShell::new));
    private final BNode child;
    private final double thickness;

    public BShell(BNode child, double thickness) {
        this.child = child;
        this.thickness = thickness;
    }

    @Override public String type() { return "shell"; }
    @Override public int leafCount() { return child.leafCount(); }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        child.eval(x, y, z, out);
        if (out.ctx.filled()) return;
        double half = thickness * 0.5;
        // Child distances from -thickness to 0 map to the inside: with thickness 2, a child d of
        // -1 gives -1, while 0 or -2 gives 0 and 1 stays 1.
        out.d = Math.abs(out.d + half) - half;
    }

    @Override public Aabb bounds(double margin) { return child.bounds(margin); }

    @Override
    public @Nullable BNode cull(Aabb b, double margin) {
        // The margin grows by thickness before the child culls.
        BNode c = child.cull(b, margin + thickness);
        return c == null ? null : new BShell(c, thickness);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        BNode c = child.restrict(roles);
        return c == null ? null : new BShell(c, thickness);
    }
}
