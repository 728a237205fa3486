/*
 * Wraps a child shape and moves its distance by the amplitude times a noise sample. The noise is
 * read at the world point the child's evaluation leaves in the hit's wx, wy and wz, so the child
 * must run first. Bounds, culling and role restriction all pass through to the child, and any node
 * this rebuilds keeps the same amplitude and noise.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Adds noise, scaled by the amplitude, to a shape's distance. Bounds and culls are padded by the
 * amplitude.
 */
public final class BDisplace implements BNode {
    static final MapCodec<BDisplace> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            Codec.DOUBLE.fieldOf("amplitude").forGetter(n -> n.amplitude),
            NoiseSource.CODEC.fieldOf("noise").forGetter(n -> n.noise)
    ).apply(i, BDisplace::new));

    private final BNode child;
    private final double amplitude;
    private final NoiseSource noise;

    public BDisplace(BNode child, double amplitude, NoiseSource noise) {
        this.child = child;
        this.amplitude = amplitude;
        this.noise = noise;
    }

    @Override
    public String type() {
        return "displace";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        child.eval(x, y, z, out);
        // A far result stays far and is not displaced.
        if (out.d >= 1e30) return;
        // With amplitude 2 and a noise sample of 0.25, the distance grows by 0.5.
        out.d += amplitude * noise.sample(out.wx, out.wy, out.wz);
    }

    @Override
    public Aabb bounds(double margin) {
        // The absolute value widens the margin for negative amplitudes too, because the surface
        // may move either way.
        return child.bounds(margin + Math.abs(amplitude));
    }

    @Override
    public @Nullable BNode cull(Aabb box, double margin) {
        BNode c = child.cull(box, margin + Math.abs(amplitude));
        return c == null ? null : new BDisplace(c, amplitude, noise);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        BNode c = child.restrict(roles);
        return c == null ? null : new BDisplace(c, amplitude, noise);
    }
}
