package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * Rotates the query point by an angle that grows along an axis: a {@link Kind#TWIST} turns the
 * XZ plane about the Y axis by {@code rate * y}, a {@link Kind#BEND} turns the XY plane about the
 * Z axis by {@code rate * x}. The rate is in radians per block.
 *
 * <p>Both keep the distance to their rotation axis, so the bounds are the cylinder around that
 * axis that holds the child. The warped distance is divided by the largest stretch the warp
 * can cause inside those bounds, so it never overestimates.
 */
public final class BWarp implements BNode {
    public enum Kind implements StringRepresentable {
        TWIST("twist"), BEND("bend");

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);
        private final String name;

        Kind(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    static final MapCodec<BWarp> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            Kind.CODEC.fieldOf("kind").forGetter(n -> n.kind),
            Codec.DOUBLE.fieldOf("rate").forGetter(n -> n.rate),
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child)
    ).apply(i, BWarp::new));

    private final Kind kind;
    private final double rate;
    private final BNode child;
    /** The distance correction: 1 over the largest stretch within the child's reach. */
    private final double factor;

    public BWarp(Kind kind, double rate, BNode child) {
        if (!Double.isFinite(rate)) throw new IllegalArgumentException("warp: the rate must be a number");
        this.kind = kind;
        this.rate = rate;
        this.child = child;
        // A point at radius r from the axis moves by g = rate * r per block along it; the largest
        // stretch of such a shear is sqrt(0.5 * (2 + g^2 + g * sqrt(g^2 + 4))), as in BBeam.
        double g = Math.abs(rate) * radius(child.bounds(0));
        this.factor = Double.isFinite(g) ? 1.0 / Math.sqrt(0.5 * (2.0 + g * g + g * Math.sqrt(g * g + 4.0))) : 0.0;
    }

    @Override
    public String type() {
        return "warp";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        if (kind == Kind.TWIST) {
            double a = rate * y;
            double c = Math.cos(a), s = Math.sin(a);
            child.eval(c * x - s * z, y, s * x + c * z, out);
        } else {
            double a = rate * x;
            double c = Math.cos(a), s = Math.sin(a);
            child.eval(c * x - s * y, s * x + c * y, z, out);
        }
        // An unbounded child cannot be corrected, and a far answer stays far.
        if (out.d < SdfHit.FAR && factor > 0) out.d *= factor;
    }

    /** The largest distance of a box corner from the warp's rotation axis. */
    private double radius(Aabb b) {
        if (b.isEmpty()) return 0;
        double u = Math.max(Math.abs(b.minX()), Math.abs(b.maxX()));
        double v = kind == Kind.TWIST
                ? Math.max(Math.abs(b.minZ()), Math.abs(b.maxZ()))
                : Math.max(Math.abs(b.minY()), Math.abs(b.maxY()));
        return Math.sqrt(u * u + v * v);
    }

    /** The cylinder about the rotation axis with the radius of {@code b}, spanning its extent along the axis. */
    private Aabb cylinder(Aabb b) {
        if (b.isEmpty()) return Aabb.EMPTY;
        double r = radius(b);
        return kind == Kind.TWIST
                ? new Aabb(-r, b.minY(), -r, r, b.maxY(), r)
                : new Aabb(-r, -r, b.minZ(), r, r, b.maxZ());
    }

    @Override
    public Aabb bounds(double margin) {
        return cylinder(child.bounds(margin));
    }

    @Override
    public @Nullable BNode cull(Aabb box, double margin) {
        // The child is queried at points rotated about the axis, so it keeps what the cylinder
        // around the box reaches. Its distances are scaled down, so it must answer further out.
        BNode c = child.cull(cylinder(box), factor > 0 ? margin / factor : margin);
        return c == null ? null : new BWarp(kind, rate, c);
    }

    @Override
    public @Nullable BNode restrict(Set<Integer> roles) {
        BNode c = child.restrict(roles);
        return c == null ? null : new BWarp(kind, rate, c);
    }
}
