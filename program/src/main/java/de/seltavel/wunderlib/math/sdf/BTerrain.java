package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The ground itself as a solid: everything below a ground height field of the
 * {@link SdfContext}, raised by {@code offset} (above it for a ceiling ground). The distance is
 * the vertical one, which never overestimates. Without that ground in the context the node is
 * empty.
 *
 * <p>{@code ground} is the index of the {@link SdfContext.Ground} to follow, as in {@link BProject}.
 */
public final class BTerrain implements BNode {
    static final MapCodec<BTerrain> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("role").forGetter(n -> n.role),
            Scalar.CODEC.optionalFieldOf("offset", new Scalar.Const(0)).forGetter(n -> n.offset),
            Codec.intRange(0, 255).optionalFieldOf("ground", 0).forGetter(n -> n.ground)
    ).apply(i, BTerrain::new));

    private final int role;
    private final Scalar offset;
    private final int ground;

    public BTerrain(int role, Scalar offset, int ground) {
        if (ground < 0) throw new IllegalArgumentException("terrain: the ground index must not be negative");
        this.role = role;
        this.offset = offset;
        this.ground = ground;
    }

    @Override
    public String type() {
        return "terrain";
    }

    @Override
    public int leafCount() {
        return 1;
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        SdfContext.Ground table = out.ctx.ground(ground);
        double g = table == null ? Double.NaN : table.height().applyAsDouble(out.wx, out.wz);
        if (Double.isNaN(g)) {
            out.setFar();
            return;
        }
        // The surface in world height, measured from the hit's world position.
        double surface = g + offset.at(out);
        double d = table.ceiling() ? surface - out.wy : out.wy - surface;
        out.d = d;
        out.role = role;
        out.instance = 0;
        out.index = -1;
        out.lx = x;
        out.ly = y;
        out.lz = z;
        out.depth = Math.max(0, -d);
        out.pathT = 0;
        out.axis = 1;
        out.resetSemantics();
    }

    @Override
    public Aabb bounds(double margin) {
        // The ground runs without end in every direction.
        return Aabb.INFINITE;
    }

    @Override
    public @Nullable BNode cull(Aabb box, double margin) {
        return this;
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        return roles.contains(role) ? this : null;
    }
}
