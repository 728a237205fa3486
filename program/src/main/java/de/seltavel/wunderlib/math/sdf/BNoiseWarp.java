/*
 * Wraps a child shape so that each query point is moved by three separate noise channels before
 * the child is evaluated, and the child then writes its distance, role and stamps straight into
 * the caller's hit. The warp adds no fields to the hit itself. Culling and role restriction
 * recurse into the child and rewrap any result with the same amplitudes and noise sources. Both
 * return null when the child drops out.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Per-axis noise displacement of the query point: each coordinate is
 * shifted by its own noise channel scaled by an amplitude in blocks —
 * {@code ax * noiseX(wx, wy, wz)} and so on.
 *
 * Bounds and cull boxes grow by the absolute amplitudes. A zero
 * amplitude leaves its axis unchanged.
 */
public final class BNoiseWarp implements BNode {
    /**
     * Amplitude decodes from a list of exactly three numbers, x then y then z, and any other
     * length fails to decode.
     */
    static final MapCodec<BNoiseWarp> MAP = RecordCodecBuilder.mapCodec(instance -> instance.group(
                    BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
                    Codec.DOUBLE.listOf(3, 3).fieldOf("amplitude").forGetter(n -> List.of(n.ax, n.ay, n.az)),
                    NoiseSource.CODEC.fieldOf("noise_x").forGetter(n -> n.nx),
                    NoiseSource.CODEC.fieldOf("noise_y").forGetter(n -> n.ny),
                    NoiseSource.CODEC.fieldOf("noise_z").forGetter(n -> n.nz)
            ).apply(instance,
                    (child, amplitude, x, y, z) ->
                            new BNoiseWarp(child, amplitude.get(0), amplitude.get(1), amplitude.get(2), x, y, z)
            )
    );

    private final BNode child;
    private final double ax;
    private final double ay;
    private final double az;
    private final NoiseSource nx;
    private final NoiseSource ny;
    private final NoiseSource nz;

    public BNoiseWarp(BNode child, double ax, double ay, double az, NoiseSource nx, NoiseSource ny, NoiseSource nz) {
        this.child = child;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
    }

    @Override
    public String type() {
        return "noise_warp";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        // Noise is sampled at the hit's world position, not at the local point.
        double sx = ax == 0 ? 0 : ax * nx.sample(out.wx, out.wy, out.wz);
        double sy = ay == 0 ? 0 : ay * ny.sample(out.wx, out.wy, out.wz);
        double sz = az == 0 ? 0 : az * nz.sample(out.wx, out.wy, out.wz);
        // All three samples are taken before the child runs, so they see the world position as it
        // stood on entry; with ax 2 and a sample of 0.5, x moves by one block.
        child.eval(x + sx, y + sy, z + sz, out);
    }

    /**
     * An empty box is returned as is, so it stays empty instead of turning into a real box.
     * Otherwise each axis grows by its own amount, e.g. amplitudes (2, -3, 0) widen y by 3 on both
     * sides and leave z alone.
     */
    private Aabb grow(Aabb b) {
        if (b.isEmpty()) {
            return b;
        }
        double mx = Math.abs(ax);
        double my = Math.abs(ay);
        double mz = Math.abs(az);
        return new Aabb(
                b.minX() - mx, b.minY() - my, b.minZ() - mz,
                b.maxX() + mx, b.maxY() + my, b.maxZ() + mz
        );
    }

    @Override
    public Aabb bounds(double margin) {
        return grow(child.bounds(margin));
    }

    @Override
    @Nullable
    public BNode cull(Aabb box, double margin) {
        // The box grows rather than the margin because a point in the box can reach child geometry
        // up to the amplitude away on each axis, and that reach differs per axis.
        BNode c = child.cull(grow(box), margin);
        return c == null ? null : new BNoiseWarp(c, ax, ay, az, nx, ny, nz);
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        BNode c = child.restrict(roles);
        return c == null ? null : new BNoiseWarp(c, ax, ay, az, nx, ny, nz);
    }
}
