package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Projects a horizontal slice of the child onto a ground height field.
 *  In every column the child is evaluated at {@code y = slice}, and
 *  material is kept only in a band of {@code depth} below and
 *  {@code lift} above the ground (mirrored for a ceiling ground).
 *  Columns whose ground lies too far below ({@code max_drop}) or above
 *  ({@code max_rise}) the slice yield nothing.
 *
 *  <p>{@code ground} is the index of the {@link de.seltavel.wunderlib.math.sdf.SdfContext.Ground}
 *  to follow, not its elevation. */
public final class BProject implements BNode {
    /**
     * The codec limits ground to 0–255; the constructor itself only rejects negative values.
     */
    static final MapCodec<BProject> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            Codec.DOUBLE.optionalFieldOf("slice", 0.0).forGetter(n -> n.slice),
            Codec.DOUBLE.optionalFieldOf("depth", 1.0).forGetter(n -> n.depth),
            Codec.DOUBLE.optionalFieldOf("lift", 0.0).forGetter(n -> n.lift),
            Codec.DOUBLE.optionalFieldOf("max_drop", 8.0).forGetter(n -> n.maxDrop),
            Codec.DOUBLE.optionalFieldOf("max_rise", 8.0).forGetter(n -> n.maxRise),
            Codec.intRange(0, 255).optionalFieldOf("ground", 0).forGetter(n -> n.ground)
    ).apply(i, BProject::new));

    private final BNode child;
    private final double slice;
    private final double depth;
    private final double lift;
    private final double maxDrop;
    private final double maxRise;
    private final int ground;

    public BProject(BNode child, double slice, double depth, double lift,
                    double maxDrop, double maxRise, int ground) {
        if (ground < 0) {
            throw new IllegalArgumentException("project: the ground index must not be negative");
        }
        if (!Double.isFinite(slice)) {
            throw new IllegalArgumentException("project: slice must be a number");
        }
        if (depth < 0 || lift < 0 || !Double.isFinite(depth) || !Double.isFinite(lift)) {
            throw new IllegalArgumentException("project: depth and lift must not be negative");
        }
        // Rejects depth and lift both zero, which would leave an empty band.
        if (!(depth + lift > 0)) {
            throw new IllegalArgumentException("project: depth + lift must be positive");
        }
        if (maxDrop < 0 || maxRise < 0 || !Double.isFinite(maxDrop) || !Double.isFinite(maxRise)) {
            throw new IllegalArgumentException("project: max_drop and max_rise must not be negative");
        }
        this.child = child;
        this.slice = slice;
        this.depth = depth;
        this.lift = lift;
        this.maxDrop = maxDrop;
        this.maxRise = maxRise;
        this.ground = ground;
    }

    public int groundIndex() {
        return ground;
    }

    @Override
    public String type() {
        return "project";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        // A ground index with no table in the context yields no material.
        var table = out.ctx.ground(ground);
        if (table == null) {
            out.setFar();
            return;
        }
        double g = table.height().applyAsDouble(out.wx, out.wz);
        if (Double.isNaN(g)) {
            out.setFar();
            return;
        }
        // E.g. wy=70 at y=5 gives base 65; a ground at 68 is then at local height 3.
        double base = out.wy - y; // the base height so that y in world = base + y
        double gf = g - base; // ground height in local coordinates
        boolean ceiling = table.ceiling();
        // The band around the ground: on a floor depth reaches down and lift up,
        // on a ceiling the other way round.
        double lo = ceiling ? gf - lift : gf - depth;
        double hi = ceiling ? gf + depth : gf + lift;
        // Ground too far below or above the slice: nothing in this column.
        if (lo < slice - maxDrop - depth || hi > slice + maxRise + lift) {
            out.setFar();
            return;
        }
        // Signed vertical distance to the band.
        var dv = Math.abs(y - (lo + hi) * 0.5) - (depth + lift) * 0.5;
        if (dv > out.ctx.reach()) {
            // Too far from the band to matter.
            out.setFar();
            return;
        }
        // A separate hit is borrowed so the child works on the slice height; the result is copied
        // back before the hit is released.
        var at = out.acquire();
        at.wy = base + slice; // world height of the slice
        // Evaluate the child on the slice plane.
        child.eval(x, slice, z, at);
        out.copyResult(at);
        out.release();
        // Inside the band the child distance counts; outside it at least
        // the distance to the band.
        var f = out.d;
        // Outside the band the larger value wins, intersecting the child with the band.
        out.d = dv <= 0 ? f : Math.max(f, dv);
        // ly is the height above the ground (below it for a ceiling), offset by half a block.
        out.ly = ceiling ? g - out.wy - 0.5 : out.wy - g - 0.5;
    }

    @Override
    public BNode rounded(double r) {
        // Rounding is passed to the child; the band stays as it is.
        return new BProject(child.rounded(r), slice, depth, lift, maxDrop, maxRise, ground);
    }

    @Override
    public Aabb bounds(double margin) {
        var cb = child.bounds(margin);
        if (cb.isEmpty()) {
            return cb;
        }
        // The vertical extent comes from the band limits, not from the child, since the child is
        // only sampled at the slice.
        return new Aabb(cb.minX(), slice - maxDrop - depth - margin, cb.minZ(),
                cb.maxX(), slice + maxRise + lift + margin, cb.maxZ());
    }

    @Override
    public @Nullable BNode cull(Aabb area, double margin) {
        if (!bounds(margin).intersects(area)) {
            return null;
        }
        // The child is only ever evaluated at y = slice.
        var c = child.cull(new Aabb(area.minX(), slice, area.minZ(),
                area.maxX(), slice, area.maxZ()), margin);
        // The child is rebuilt with its culled version and all band settings unchanged.
        return c == null ? null : new BProject(c, slice, depth, lift, maxDrop, maxRise, ground);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        var c = child.restrict(roles);
        // Roles are decided by the child; an empty result drops the projection.
        return c == null ? null : new BProject(c, slice, depth, lift, maxDrop, maxRise, ground);
    }
}
