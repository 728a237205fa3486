/*
 * Defines the node records of a shape language that are read from data through Mojang codecs, and
 * turns each decoded node into a built node tree (BNode) for evaluation. Decoding starts at CODEC,
 * which reads the "type" string and hands the rest of the map to the MapCodec that codecFor
 * returns. Building starts at resolve(ResolveContext): each node resolves its numbers and vectors
 * under context keys named after its fields, then resolves its children under further
 * sub-contexts. Transform nodes give their children a context moved by their own map, while twist,
 * bend and warp give theirs withUnknownFrame(). Most nodes check constant parameters and throw
 * IllegalArgumentException on bad values, and Project and Round do so before resolving any child.
 */
package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BDifference;
import de.seltavel.wunderlib.math.sdf.BDisplace;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BIntersect;
import de.seltavel.wunderlib.math.sdf.BLayers;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BNoiseWarp;
import de.seltavel.wunderlib.math.sdf.BOffset;
import de.seltavel.wunderlib.math.sdf.BPrimitive;
import de.seltavel.wunderlib.math.sdf.BProject;
import de.seltavel.wunderlib.math.sdf.BShell;
import de.seltavel.wunderlib.math.sdf.BTerrain;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.BWarp;
import de.seltavel.wunderlib.math.sdf.Scalar;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The node types of the shape DSL. Each type is a record with its parameters and a map codec,
 * registered in the dispatch of {@link #CODEC} by {@code "type"}.
 */
public final class SdfNodes {
    /**
     * Holds only static types and codecs, so it is never instantiated.
     */
    private SdfNodes() {}

    /**
     * Plain string codec for role names, shared by the optional "role" field, Layer.role and
     * Layers.core.
     */
    private static final Codec<String> ROLE_NAME = Codec.STRING;
    /**
     * Primitives without a "role" entry get the role name "main", which ctx.role later maps to an
     * index.
     */
    private static final MapCodec<String> ROLE = ROLE_NAME.optionalFieldOf("role", "main");
    private static final Codec<NumberValue> NUM = NumberValue.CODEC;
    /**
     * Upper bound, in the same units as max_drop and max_rise, for both reach values of Project;
     * resolve refuses anything outside 0..64.
     */
    public static final int PROJECT_MAX_REACH = 64;

    /**
     * Optional numeric field with a default; for example num("k", NumberValue.ZERO) makes a
     * missing smoothing value decode as zero.
     */
    private static MapCodec<NumberValue> num(String name, NumberValue def) {
        return NUM.optionalFieldOf(name, def);
    }

    /**
     * Maps the role name to its index through ctx.role and wraps the scalars in a BPrimitive; the
     * scalar order is the parameter layout of that kind, e.g. a capsule passes a.x, a.y, a.z, b.x,
     * b.y, b.z, radius.
     */
    private static BNode primitive(
            ResolveContext ctx,
            BPrimitive.Kind kind,
            String role,
            Scalar... p
    ) {
        return new BPrimitive(kind, ctx.role(role), p);
    }

    /**
     * Single-parameter primitive: the radius is resolved under the "radius" key and passed as the
     * only scalar.
     */
    public record Sphere(NumberValue radius, String role) implements SdfNode {
        static final MapCodec<Sphere> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("radius").forGetter(Sphere::radius),
                ROLE.forGetter(Sphere::role)
        ).apply(i, Sphere::new));

        @Override
        public String type() {return "sphere";}

        @Override
        public BNode resolve(ResolveContext c) {
            return primitive(c, BPrimitive.Kind.SPHERE, role, radius.resolve(c.sub("radius")));
        }
    }

    /**
     * The size vector becomes three scalars, one per axis, which are the box's whole parameter
     * list.
     */
    public record Box(Vec3 size, String role) implements SdfNode {
        static final MapCodec<Box> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.OR_UNIFORM.fieldOf("size").forGetter(Box::size),
                ROLE.forGetter(Box::role)
        ).apply(i, Box::new));

        @Override
        public String type() {return "box";}

        @Override
        public BNode resolve(ResolveContext c) {
            return primitive(c, BPrimitive.Kind.BOX, role, size.scalars(c, "size"));
        }
    }

    /**
     * Four parameters in fixed order: the three size components followed by the corner radius.
     */
    public record RoundBox(Vec3 size, NumberValue radius, String role) implements SdfNode {
        static final MapCodec<RoundBox> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.OR_UNIFORM.fieldOf("size").forGetter(RoundBox::size),
                NUM.fieldOf("radius").forGetter(RoundBox::radius),
                ROLE.forGetter(RoundBox::role)
        ).apply(i, RoundBox::new));

        @Override
        public String type() {return "round_box";}

        @Override
        public BNode resolve(ResolveContext c) {
            // scalars returns the three components in x, y, z order, and they are spread out so
            // the radius can follow them.
            Scalar[] s = size.scalars(c, "size");
            return primitive(
                    c,
                    BPrimitive.Kind.ROUND_BOX,
                    role,
                    s[0],
                    s[1],
                    s[2],
                    radius.resolve(c.sub("radius"))
            );
        }
    }

    /**
     * Radius then height, each resolved under its own key.
     */
    public record Cylinder(NumberValue radius, NumberValue height, String role) implements SdfNode {
        static final MapCodec<Cylinder> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("radius").forGetter(Cylinder::radius),
                NUM.fieldOf("height").forGetter(Cylinder::height),
                ROLE.forGetter(Cylinder::role)
        ).apply(i, Cylinder::new));

        @Override
        public String type() {return "cylinder";}

        @Override
        public BNode resolve(ResolveContext c) {
            return primitive(
                    c,
                    BPrimitive.Kind.CYLINDER,
                    role,
                    radius.resolve(c.sub("radius")),
                    height.resolve(c.sub("height"))
            );
        }
    }

    /**
     * Both endpoints are required vectors; they are resolved under "a" and "b" and flattened into
     * seven scalars.
     */
    public record Capsule(Vec3 a, Vec3 b, NumberValue radius, String role) implements SdfNode {
        static final MapCodec<Capsule> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.CODEC.fieldOf("a").forGetter(Capsule::a),
                Vec3.CODEC.fieldOf("b").forGetter(Capsule::b),
                NUM.fieldOf("radius").forGetter(Capsule::radius),
                ROLE.forGetter(Capsule::role)
        ).apply(i, Capsule::new));

        @Override
        public String type() {return "capsule";}

        @Override
        public BNode resolve(ResolveContext c) {
            Scalar[] sa = a.scalars(c, "a");
            Scalar[] sb = b.scalars(c, "b");
            return primitive(
                    c,
                    BPrimitive.Kind.CAPSULE,
                    role,
                    sa[0],
                    sa[1],
                    sa[2],
                    sb[0],
                    sb[1],
                    sb[2],
                    radius.resolve(c.sub("radius"))
            );
        }
    }

    /**
     * Bottom radius, top radius and height; unlike Cone, the top radius has no default.
     */
    public record RoundCone(
            NumberValue radius,
            NumberValue topRadius,
            NumberValue height,
            String role
    )
            implements SdfNode {
        static final MapCodec<RoundCone> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("radius").forGetter(RoundCone::radius),
                NUM.fieldOf("top_radius").forGetter(RoundCone::topRadius),
                NUM.fieldOf("height").forGetter(RoundCone::height),
                ROLE.forGetter(RoundCone::role)
        ).apply(i, RoundCone::new));

        @Override
        public String type() {return "round_cone";}

        @Override
        public BNode resolve(ResolveContext c) {
            // All three values are resolved first, because the shape check below needs them
            // together.
            Scalar r1 = radius.resolve(c.sub("radius"));
            Scalar r2 = topRadius.resolve(c.sub("top_radius"));
            Scalar h = height.resolve(c.sub("height"));
            // The check only runs when every value is a Scalar.Const; any other scalar reaches the
            // primitive unchecked here.
            if (r1 instanceof Scalar.Const a && r2 instanceof Scalar.Const b && h instanceof Scalar.Const hh) {
                // Worked case: radius 3, top radius 1, height 2 gives 2 > 2, which is false, so it
                // throws; a height of 2.5 passes. The negated form also rejects a NaN height.
                if (!(hh.value() > Math.abs(a.value() - b.value()))) {
                    throw new IllegalArgumentException(
                            "round_cone: height must be larger than the difference of the radii");
                }
            }
            return primitive(c, BPrimitive.Kind.ROUND_CONE, role, r1, r2, h);
        }
    }

    /**
     * A cone whose top_radius is missing decodes with a top radius of zero.
     */
    public record Cone(NumberValue radius, NumberValue topRadius, NumberValue height, String role) implements SdfNode {
        static final MapCodec<Cone> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("radius").forGetter(Cone::radius),
                num("top_radius", NumberValue.ZERO).forGetter(Cone::topRadius),
                NUM.fieldOf("height").forGetter(Cone::height),
                ROLE.forGetter(Cone::role)
        ).apply(i, Cone::new));

        @Override
        public String type() {return "cone";}

        @Override
        public BNode resolve(ResolveContext c) {
            return primitive(
                    c,
                    BPrimitive.Kind.CONE,
                    role,
                    radius.resolve(c.sub("radius")),
                    topRadius.resolve(c.sub("top_radius")),
                    height.resolve(c.sub("height"))
            );
        }
    }

    /**
     * Major radius first, then minor radius, each under its own key.
     */
    public record Torus(NumberValue major, NumberValue minor, String role) implements SdfNode {
        static final MapCodec<Torus> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("major").forGetter(Torus::major),
                NUM.fieldOf("minor").forGetter(Torus::minor),
                ROLE.forGetter(Torus::role)
        ).apply(i, Torus::new));

        @Override
        public String type() {return "torus";}

        @Override
        public BNode resolve(ResolveContext c) {
            return primitive(
                    c,
                    BPrimitive.Kind.TORUS,
                    role,
                    major.resolve(c.sub("major")),
                    minor.resolve(c.sub("minor"))
            );
        }
    }

    /**
     * Three radii, one per axis, passed straight through as the primitive's parameters.
     */
    public record Ellipsoid(Vec3 radii, String role) implements SdfNode {
        static final MapCodec<Ellipsoid> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.OR_UNIFORM.fieldOf("radii").forGetter(Ellipsoid::radii),
                ROLE.forGetter(Ellipsoid::role)
        ).apply(i, Ellipsoid::new));

        @Override
        public String type() {return "ellipsoid";}

        @Override
        public BNode resolve(ResolveContext c) {
            return primitive(c, BPrimitive.Kind.ELLIPSOID, role, radii.scalars(c, "radii"));
        }
    }

    /**
     * The normal defaults to (0, 1, 0) and the offset to zero, so an empty halfspace entry still
     * decodes.
     */
    public record HalfSpace(Vec3 normal, NumberValue offset, String role) implements SdfNode {
        static final MapCodec<HalfSpace> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.CODEC.optionalFieldOf("normal", new Vec3(NumberValue.ZERO, NumberValue.ONE, NumberValue.ZERO))
                        .forGetter(HalfSpace::normal),
                num("offset", NumberValue.ZERO).forGetter(HalfSpace::offset),
                ROLE.forGetter(HalfSpace::role)
        ).apply(i, HalfSpace::new));

        @Override
        public String type() {return "halfspace";}

        @Override
        public BNode resolve(ResolveContext c) {
            // The normal is resolved to plain doubles, so after normalising it is stored as
            // constants, while the offset stays a full Scalar.
            double[] n = normal.resolve(c, "normal");
            double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            // The negated comparison refuses both a zero-length normal and a NaN length; example:
            // normal (0, 2, 0) has length 2 and becomes (0, 1, 0).
            if (!(len > 0)) {
                throw new IllegalArgumentException("halfspace: the normal must not be zero");
            }
            return primitive(
                    c,
                    BPrimitive.Kind.HALFSPACE,
                    role,
                    new Scalar.Const(n[0] / len),
                    new Scalar.Const(n[1] / len),
                    new Scalar.Const(n[2] / len),
                    offset.resolve(c.sub("offset"))
            );
        }
    }

    /**
     * The "of" field names a ground feature, "terrain" by default, and c.terrainIndex turns it
     * into the index stored in the BTerrain.
     */
    public record Terrain(NumberValue offset, String role, String of) implements SdfNode {
        static final MapCodec<Terrain> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                num("offset", NumberValue.ZERO).forGetter(Terrain::offset),
                ROLE.forGetter(Terrain::role),
                Codec.STRING.optionalFieldOf("of", "terrain").forGetter(Terrain::of)
        ).apply(i, Terrain::new));

        /**
         * Shorthand constructor that fills "of" with the same default the codec uses.
         */
        public Terrain(NumberValue offset, String role) {
            this(offset, role, "terrain");
        }

        @Override
        public String type() {return "terrain";}

        @Override
        public BNode resolve(ResolveContext c) {
            // Role index, resolved offset scalar and ground index are the three inputs of the
            // terrain node.
            return new BTerrain(c.role(role), offset.resolve(c.sub("offset")), c.terrainIndex(of));
        }
    }

    /**
     * Projects a child outline onto a ground feature within a vertical band set by depth and lift,
     * reaching at most max_drop below and max_rise above.
     */
    public record Project(
            SdfNode child,
            NumberValue slice,
            NumberValue depth,
            NumberValue lift,
            NumberValue maxDrop,
            NumberValue maxRise,
            String of
    ) implements SdfNode {
        /**
         * Every numeric field except child is optional; depth defaults to one, so a bare project
         * has a band of height 1.
         */
        static final MapCodec<Project> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfNode.CODEC.fieldOf("child").forGetter(Project::child),
                num("slice", NumberValue.ZERO).forGetter(Project::slice),
                num("depth", NumberValue.ONE).forGetter(Project::depth),
                num("lift", NumberValue.ZERO).forGetter(Project::lift),
                // how far the projection may reach down/up to meet the ground, in blocks
                num("max_drop", new NumberValue.Constant(8.0))
                        .forGetter(Project::maxDrop),
                num("max_rise", new NumberValue.Constant(8.0))
                        .forGetter(Project::maxRise),
                // which ground feature this projects onto
                Codec.STRING.optionalFieldOf("of", "terrain").forGetter(Project::of)
        ).apply(i, Project::new));

        @Override
        public String type() {return "project";}

        @Override
        public BNode resolve(ResolveContext c) {
            // Resolve the ground feature here so its index travels with the node.
            int ground = c.terrainIndex(of);
            // All five values must resolve to constants, because they are passed as plain doubles
            // into BProject.
            double s = slice.resolveConstant(c.sub("slice"));
            double d = depth.resolveConstant(c.sub("depth"));
            double l = lift.resolveConstant(c.sub("lift"));
            double drop = maxDrop.resolveConstant(c.sub("max_drop"));
            double rise = maxRise.resolveConstant(c.sub("max_rise"));
            // An infinite or NaN slice is refused before any other check.
            if (!Double.isFinite(s)) {
                throw new IllegalArgumentException("project: slice must be a number, not " + s);
            }
            // Negated comparisons refuse NaN as well as negatives, and the isFinite tests refuse
            // infinities; example: depth 2 and lift -1 throws.
            if (!(d >= 0 && l >= 0) || !Double.isFinite(d) || !Double.isFinite(l)) {
                throw new IllegalArgumentException(
                        "project: depth (" + d + ") and lift (" + l + ") must not be negative");
            }
            // Both may be zero alone but not together: depth 0 with lift 0 throws, depth 0 with
            // lift 2 passes.
            if (!(d + l > 0)) {
                throw new IllegalArgumentException(
                        "project: depth + lift must be more than 0 (the band has no height)");
            }
            // Both reach values must lie in 0..PROJECT_MAX_REACH; a NaN or a value of 65 fails the
            // whole condition and throws.
            if (!(drop >= 0 && drop <= PROJECT_MAX_REACH
                    && rise >= 0 && rise <= PROJECT_MAX_REACH)) {
                throw new IllegalArgumentException(
                        "project: max_drop (" + drop + ") and max_rise (" + rise + ") must be between 0 and "
                                + PROJECT_MAX_REACH);
            }
            // The outline is resolved only after every parameter check, so a bad value fails
            // before any work on the child.
            BNode outline = child.resolve(c.sub("child"));
            // The outline lies on the ground: a tilted frame above it is refused; otherwise the
            // projection runs in the frame and is mapped back.
            Affine f = c.frame();
            // No frame, or a frame whose linear part is the identity (at most a translation), lets
            // the projection run directly on the outline.
            if (f == null || f.linearIsIdentity()) {
                return new BProject(outline, s, d, l, drop, rise, ground);
            }
            // Any coupling between y and x or z in the frame is refused, because the projection
            // needs the ground's up axis to stay vertical.
            if (tilted(f)) {
                throw new IllegalArgumentException(
                        "project: the outline cannot be tilted (a rotation about x or z, or a shear, above it): "
                                + "it lies on the ground, the shapes above it may only move it, turn it about y and scale it");
            }
            // The outline is carried into the frame by BTransform and the slice height is mapped
            // through f.applyY(0, s, 0), so the projection works in frame coordinates with the
            // same band sizes.
            BProject inFrame = new BProject(new BTransform(f, outline), f.applyY(0, s, 0), d, l, drop, rise, ground);
            // Wrapping in the inverse frame maps the projected result back to the caller's
            // coordinates.
            return new BTransform(c.inverseFrame(), inFrame);
        }
    }

    /**
     * Does the map rotate or shear about anything but the up axis of the ground plane? Scaling is
     * fine, turning about y is fine; turning about x or z is what lifts the ground out from under the
     * outline. Relative epsilon so float dust does not read as a tilt.
     */
    static boolean tilted(Affine f) {
        // The largest absolute linear entry sets the scale of the tolerance, so a frame scaled by
        // 1000 is judged as strictly as an unscaled one.
        double big = 0;
        for (double v : f.linear()) big = Math.max(big, Math.abs(v));
        // Example: largest entry 2 gives eps 2e-9, so an m01 of 1e-12 left by rounding does not
        // count as a tilt.
        double eps = 1.0e-9 * big;
        // These four entries are the ones linking y with x or z; a rotation about y and any axis
        // scale leave all four at zero, so only x or z rotations and shears make it true.
        return Math.abs(f.m01()) > eps || Math.abs(f.m21()) > eps
                || Math.abs(f.m10()) > eps || Math.abs(f.m12()) > eps;
    }

    /**
     * Resolves each node under key/index, e.g. children/0, children/1, keeping list order; an
     * empty list yields an empty result.
     */
    private static List<BNode> resolveAll(List<SdfNode> nodes, ResolveContext c, String key) {
        List<BNode> l = new ArrayList<>(nodes.size());
        ResolveContext k = c.sub(key);
        for (int i = 0; i < nodes.size(); i++) {
            l.add(nodes.get(i).resolve(k.sub(i)));
        }
        return l;
    }

    /**
     * Priorities, when given, must match the children one to one; without them every child gets
     * priority 0.
     */
    public record Union(List<SdfNode> children, Optional<List<Integer>> priorities, NumberValue k) implements SdfNode {
        static final MapCodec<Union> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfNode.CODEC.listOf().fieldOf("children").forGetter(Union::children),
                Codec.INT.listOf().optionalFieldOf("priorities").forGetter(Union::priorities),
                num("k", NumberValue.ZERO).forGetter(Union::k)
        ).apply(i, Union::new));

        @Override
        public String type() {return "union";}

        @Override
        public BNode resolve(ResolveContext c) {
            // The size check runs before any child is resolved, so a mismatched list fails early.
            if (priorities.isPresent() && priorities.get().size() != children.size()) {
                throw new IllegalArgumentException("union: priorities must have one entry per child");
            }
            List<BNode> nodes = resolveAll(children, c, "children");
            List<BGroup.Slot> slots = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                // Union slots carry no transform (null) and copy index -1, unlike Repeat slots,
                // which carry the copy's affine map and its index.
                slots.add(new BGroup.Slot(nodes.get(i), null, priorities.isPresent() ? priorities.get().get(i) : 0, -1));
            }
            // The blend value k must be a constant; an empty children list is not refused here and
            // yields a group with no slots.
            return new BGroup(slots, k.resolveConstant(c.sub("k")));
        }
    }

    /**
     * Intersection of all children with constant smoothing k, defaulting to zero.
     */
    public record Intersect(List<SdfNode> children, NumberValue k) implements SdfNode {
        static final MapCodec<Intersect> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfNode.CODEC.listOf().fieldOf("children").forGetter(Intersect::children),
                num("k", NumberValue.ZERO).forGetter(Intersect::k)
        ).apply(i, Intersect::new));

        @Override
        public String type() {return "intersect";}

        @Override
        public BNode resolve(ResolveContext c) {
            // An empty list is refused, so the intersection always has at least one operand.
            if (children.isEmpty()) {
                throw new IllegalArgumentException("intersect needs at least one child");
            }
            return new BIntersect(resolveAll(children, c, "children"), k.resolveConstant(c.sub("k")));
        }
    }

    /**
     * Removes each shape in subtract from base; an empty subtract list is not refused by this
     * code.
     */
    public record Difference(SdfNode base, List<SdfNode> subtract, NumberValue k) implements SdfNode {
        static final MapCodec<Difference> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfNode.CODEC.fieldOf("base").forGetter(Difference::base),
                SdfNode.CODEC.listOf().fieldOf("subtract").forGetter(Difference::subtract),
                num("k", NumberValue.ZERO).forGetter(Difference::k)
        ).apply(i, Difference::new));

        @Override
        public String type() {return "difference";}

        @Override
        public BNode resolve(ResolveContext c) {
            // Base resolves under "base" and each subtracted shape under subtract/index, so their
            // context paths never collide.
            return new BDifference(
                    base.resolve(c.sub("base")),
                    resolveAll(subtract, c, "subtract"),
                    k.resolveConstant(c.sub("k"))
            );
        }
    }

    /**
     * Moves the child by a fixed offset vector.
     */
    public record Translate(Vec3 offset, SdfNode child) implements SdfNode {
        static final MapCodec<Translate> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.CODEC.fieldOf("offset").forGetter(Translate::offset),
                SdfNode.CODEC.fieldOf("child").forGetter(Translate::child)
        ).apply(i, Translate::new));

        @Override
        public String type() {return "translate";}

        @Override
        public BNode resolve(ResolveContext c) {
            double[] o = offset.resolve(c, "offset");
            Affine map = Affine.translation(o[0], o[1], o[2]);
            // The child is resolved in c.moved(map) with the same map the BTransform applies, so
            // the context's frame and the built transform stay in step.
            return new BTransform(map, child.resolve(c.moved(map).sub("child")));
        }
    }

    /**
     * Rotates the child by three angles about a pivot, which defaults to the origin.
     */
    public record Rotate(Vec3 angles, Vec3 pivot, SdfNode child) implements SdfNode {
        static final MapCodec<Rotate> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.CODEC.fieldOf("angles").forGetter(Rotate::angles),
                Vec3.CODEC.optionalFieldOf("pivot", Vec3.ZERO).forGetter(Rotate::pivot),
                SdfNode.CODEC.fieldOf("child").forGetter(Rotate::child)
        ).apply(i, Rotate::new));

        @Override
        public String type() {return "rotate";}

        @Override
        public BNode resolve(ResolveContext c) {
            double[] a = angles.resolve(c, "angles");
            double[] p = pivot.resolve(c, "pivot");
            // Affine.about applies the rotation around point p; with the default pivot it is a
            // plain rotation about the origin.
            Affine map = Affine.about(Affine.rotation(a[0], a[1], a[2]), p[0], p[1], p[2]);
            return new BTransform(map, child.resolve(c.moved(map).sub("child")));
        }
    }

    /**
     * Scales the child per axis about a pivot; the factor may be a vector read through
     * Vec3.OR_UNIFORM.
     */
    public record Scale(Vec3 factor, Vec3 pivot, SdfNode child) implements SdfNode {
        static final MapCodec<Scale> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.OR_UNIFORM.fieldOf("factor").forGetter(Scale::factor),
                Vec3.CODEC.optionalFieldOf("pivot", Vec3.ZERO).forGetter(Scale::pivot),
                SdfNode.CODEC.fieldOf("child").forGetter(Scale::child)
        ).apply(i, Scale::new));

        @Override
        public String type() {return "scale";}

        @Override
        public BNode resolve(ResolveContext c) {
            double[] f = factor.resolve(c, "factor");
            double[] p = pivot.resolve(c, "pivot");
            // A zero factor on any axis is refused; negative factors pass this check. Example:
            // factor (2, 0, 1) throws.
            if (f[0] == 0 || f[1] == 0 || f[2] == 0) {
                throw new IllegalArgumentException("scale: a factor is zero");
            }
            Affine map = Affine.about(Affine.scale(f[0], f[1], f[2]), p[0], p[1], p[2]);
            return new BTransform(map, child.resolve(c.moved(map).sub("child")));
        }
    }

    /**
     * Pushes the child's surface by noise; the noise spec resolves once to an amplitude and a
     * source.
     */
    public record Displace(NoiseSpec noise, SdfNode child) implements SdfNode {
        static final MapCodec<Displace> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NoiseSpec.CODEC.fieldOf("noise").forGetter(Displace::noise),
                SdfNode.CODEC.fieldOf("child").forGetter(Displace::child)
        ).apply(i, Displace::new));

        @Override
        public String type() {return "displace";}

        @Override
        public BNode resolve(ResolveContext c) {
            // The noise is resolved under "noise" before the child under "child".
            NoiseSpec.Resolved r = noise.resolve(c.sub("noise"));
            return new BDisplace(child.resolve(c.sub("child")), r.amplitude(), r.source());
        }
    }

    /**
     * Offsets the sample point by noise on each axis, scaled per axis by the amplitude vector.
     */
    public record Warp(Vec3 amplitude, NoiseSpec noise, SdfNode child) implements SdfNode {
        static final MapCodec<Warp> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.OR_UNIFORM.fieldOf("amplitude").forGetter(Warp::amplitude),
                NoiseSpec.CODEC.fieldOf("noise").forGetter(Warp::noise),
                SdfNode.CODEC.fieldOf("child").forGetter(Warp::child)
        ).apply(i, Warp::new));

        @Override
        public String type() {return "warp";}

        @Override
        public BNode resolve(ResolveContext c) {
            double[] a = amplitude.resolve(c, "amplitude");
            return new BNoiseWarp(
                    child.resolve(c.withUnknownFrame().sub("child")),
                    a[0],
                    a[1],
                    a[2],
                    noise.resolve(c.sub("noise_x")).source(),
                    noise.resolve(c.sub("noise_y")).source(),
                    noise.resolve(c.sub("noise_z")).source()
            );
        }
    }

    /**
     * Grows or shrinks the child by an amount that, unlike Round and Shell, stays a full Scalar
     * rather than a constant.
     */
    public record Offset(NumberValue amount, SdfNode child) implements SdfNode {
        static final MapCodec<Offset> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("amount").forGetter(Offset::amount),
                SdfNode.CODEC.fieldOf("child").forGetter(Offset::child)
        ).apply(i, Offset::new));

        @Override
        public String type() {return "offset";}

        @Override
        public BNode resolve(ResolveContext c) {
            return new BOffset(child.resolve(c.sub("child")), amount.resolve(c.sub("amount")));
        }
    }

    public record Round(NumberValue radius, SdfNode child) implements SdfNode {
        static final MapCodec<Round> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("radius").forGetter(Round::radius),
                SdfNode.CODEC.fieldOf("child").forGetter(Round::child)
        ).apply(i, Round::new));

        @Override
        public String type() {return "round";}

        @Override
        public BNode resolve(ResolveContext c) {
            // The radius must be a constant; the negated test refuses both negatives and NaN.
            double r = radius.resolveConstant(c.sub("radius"));
            if (!(r >= 0)) {
                throw new IllegalArgumentException("round: the radius must not be negative");
            }
            BNode resolved = child.resolve(c.sub("child"));
            // A zero radius returns the child node itself, without any rounding wrapper.
            return r == 0 ? resolved : resolved.rounded(r);
        }
    }

    /**
     * Hollows the child into a wall of constant thickness; negative thickness is refused.
     */
    public record Shell(NumberValue thickness, SdfNode child) implements SdfNode {
        static final MapCodec<Shell> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("thickness").forGetter(Shell::thickness),
                SdfNode.CODEC.fieldOf("child").forGetter(Shell::child)
        ).apply(i, Shell::new));

        @Override
        public String type() {return "shell";}

        @Override
        public BNode resolve(ResolveContext c) {
            double t = thickness.resolveConstant(c.sub("thickness"));
            if (t < 0) {
                throw new IllegalArgumentException("shell: negative thickness");
            }
            return new BShell(child.resolve(c.sub("child")), t);
        }
    }

    /**
     * Twists the child around an axis at a constant rate.
     */
    public record Twist(NumberValue rate, SdfNode child) implements SdfNode {
        static final MapCodec<Twist> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("rate").forGetter(Twist::rate),
                SdfNode.CODEC.fieldOf("child").forGetter(Twist::child)
        ).apply(i, Twist::new));

        @Override
        public String type() {return "twist";}

        @Override
        public BNode resolve(ResolveContext c) {
            // StrictMath.toRadians treats the rate as degrees, so a rate of 90 becomes about
            // 1.5708 radians; the child gets an unknown frame, as for Bend and Warp.
            return new BWarp(
                    BWarp.Kind.TWIST,
                    StrictMath.toRadians(rate.resolveConstant(c.sub("rate"))),
                    child.resolve(c.withUnknownFrame().sub("child"))
            );
        }
    }

    /**
     * Same shape as Twist, but builds a BEND warp.
     */
    public record Bend(NumberValue rate, SdfNode child) implements SdfNode {
        static final MapCodec<Bend> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("rate").forGetter(Bend::rate),
                SdfNode.CODEC.fieldOf("child").forGetter(Bend::child)
        ).apply(i, Bend::new));

        @Override
        public String type() {return "bend";}

        @Override
        public BNode resolve(ResolveContext c) {
            // The rate is turned from degrees to radians exactly as in Twist.
            return new BWarp(
                    BWarp.Kind.BEND,
                    StrictMath.toRadians(rate.resolveConstant(c.sub("rate"))),
                    child.resolve(c.withUnknownFrame().sub("child"))
            );
        }
    }

    /**
     * One band of a Layers node; its codec reads only thickness and role, so decoded layers always
     * have empty parts.
     */
    public record Layer(NumberValue thickness, String role, Map<String, String> parts) {
        /**
         * Both fields are required, and the lambda fills parts with Map.of().
         */
        static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                NUM.fieldOf("thickness").forGetter(Layer::thickness),
                ROLE_NAME.fieldOf("role").forGetter(Layer::role)
        ).apply(i, (t, r) -> new Layer(t, r, Map.of())));

        /** A layer with no parts. */
        public Layer(NumberValue thickness, String role) {
            this(thickness, role, Map.of());
        }
    }

    /**
     * Splits the child into bands by depth, assigning a role to each band, with an optional second
     * shape used as the measure.
     */
    public record Layers(
            SdfNode child,
            Optional<SdfNode> measure,
            List<Layer> layers,
            Optional<String> core
    )
            implements SdfNode {
        static final MapCodec<Layers> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfNode.CODEC.fieldOf("child").forGetter(Layers::child),
                SdfNode.CODEC.optionalFieldOf("measure").forGetter(Layers::measure),
                Layer.CODEC.listOf().fieldOf("layers").forGetter(Layers::layers),
                ROLE_NAME.optionalFieldOf("core").forGetter(Layers::core)
        ).apply(i, Layers::new));

        @Override
        public String type() {return "layers";}

        @Override
        public BNode resolve(ResolveContext c) {
            // Depths are cumulative: thicknesses 1, 2 and 0.5 give depths 1, 3 and 3.5, so each
            // entry marks where its band ends.
            double[] depths = new double[layers.size()];
            List<Integer> roles = new ArrayList<>();
            double sum = 0;
            for (int i = 0; i < depths.length; i++) {
                // Each thickness resolves under layers/index and must be a constant; one negative
                // value aborts the whole node.
                double t = layers.get(i).thickness().resolveConstant(c.sub("layers").sub(i));
                if (t < 0) {
                    throw new IllegalArgumentException("layers: negative thickness");
                }
                sum += t;
                depths[i] = sum;
                // Role names map to indices in layer order, so roles.get(i) matches depths[i].
                roles.add(c.role(layers.get(i).role()));
            }
            return new BLayers(
                    child.resolve(c.sub("child")),
                    measure.map(m -> m.resolve(c.sub("measure"))).orElse(null),
                    false,
                    depths,
                    roles,
                    core.map(c::role).orElse(-1)
            );
        }
    }

    /** The affine step of {@link Repeat}: translate after rotate after scale about the pivot. */
    public record Step(Vec3 translate, Vec3 rotate, Vec3 scale, Vec3 pivot) {
        /**
         * Every field is optional: translate, rotate and pivot default to zero and scale to one,
         * so an empty step map is the identity.
         */
        static final Codec<Step> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.optionalFieldOf("translate", Vec3.ZERO).forGetter(Step::translate),
                Vec3.CODEC.optionalFieldOf("rotate", Vec3.ZERO).forGetter(Step::rotate),
                Vec3.OR_UNIFORM.optionalFieldOf("scale", Vec3.ONE).forGetter(Step::scale),
                Vec3.CODEC.optionalFieldOf("pivot", Vec3.ZERO).forGetter(Step::pivot)
        ).apply(i, Step::new));
        /**
         * Default step when "step" is absent; it leaves every copy at the same place.
         */
        static final Step NONE = new Step(Vec3.ZERO, Vec3.ZERO, Vec3.ONE, Vec3.ZERO);
    }

    /** Per-copy randomization, hashed from the copy index. */
    public record Jitter(Vec3 translate, Vec3 rotate, NumberValue scale) {
        /**
         * Every field defaults to zero, so an empty jitter map decodes with no randomness.
         */
        static final Codec<Jitter> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.optionalFieldOf("translate", Vec3.ZERO).forGetter(Jitter::translate),
                Vec3.CODEC.optionalFieldOf("rotate", Vec3.ZERO).forGetter(Jitter::rotate),
                num("scale", NumberValue.ZERO).forGetter(Jitter::scale)
        ).apply(i, Jitter::new));
        /**
         * With this default, Repeat.resolve sees jittered as false and never marks the context
         * random.
         */
        static final Jitter NONE = new Jitter(Vec3.ZERO, Vec3.ZERO, NumberValue.ZERO);
    }

    /**
     * N copies of the child under a growing affine transform - rail ties, fenceposts, stacked slabs,
     * corkscrew spirals, all by entry: {@code step} spaces/turns each copy, {@code jitter} gives it a
     * seeded per-copy wobble, {@code snap} rounds the translation to a grid so templates line up
     * exactly.
     */
    public record Repeat(
            NumberValue count,
            SdfNode child,
            Step step,
            Jitter jitter,
            NumberValue snap,
            NumberValue k
    )
            implements SdfNode {
        /**
         * Upper limit on the resolved copy count; a larger count throws.
         */
        public static final int MAX_COPIES = 4096;
        /**
         * Only count and child are required; step, jitter, snap and k fall back to no-op defaults.
         */
        static final MapCodec<Repeat> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                NUM.fieldOf("count").forGetter(Repeat::count),
                SdfNode.CODEC.fieldOf("child").forGetter(Repeat::child),
                Step.CODEC.optionalFieldOf("step", Step.NONE).forGetter(Repeat::step),
                Jitter.CODEC.optionalFieldOf("jitter", Jitter.NONE).forGetter(Repeat::jitter),
                num("snap", NumberValue.ZERO).forGetter(Repeat::snap),
                num("k", NumberValue.ZERO).forGetter(Repeat::k)
        ).apply(i, Repeat::new));

        @Override
        public String type() {return "repeat";}

        @Override
        public BNode resolve(ResolveContext c) {
            // The count must be a constant, because it fixes the number of slots.
            double rawCount = count.resolveConstant(c.sub("count"));
            // round to nearest so a count from expression math never truncates
            int n = (int) Math.floor(rawCount + 0.5);
            // The range check runs after rounding, so -0.4 becomes 0 and is accepted as zero
            // copies.
            if (n < 0 || n > MAX_COPIES) {
                throw new IllegalArgumentException("repeat: count " + n + " is outside 0.." + MAX_COPIES);
            }
            // Each part of the step resolves under its own key such as step_translate, so they
            // stay apart from the node's other fields.
            double[] st = step.translate().resolve(c, "step_translate");
            double[] sr = step.rotate().resolve(c, "step_rotate");
            double[] ss = step.scale().resolve(c, "step_scale");
            double[] sp = step.pivot().resolve(c, "step_pivot");
            // A zero scale factor on any axis is refused, as in Scale; it would collapse every
            // later copy.
            if (ss[0] == 0 || ss[1] == 0 || ss[2] == 0) {
                throw new IllegalArgumentException("repeat: a scale factor is zero");
            }
            // One step is scale, then rotate, both about the pivot, then translate; for example,
            // translate (2, 0, 0) alone moves each copy 2 further along x.
            Affine stepMap = Affine.about(Affine.scale(ss[0], ss[1], ss[2])
                    .then(Affine.rotation(sr[0], sr[1], sr[2])), sp[0], sp[1], sp[2])
                    .then(Affine.translation(st[0], st[1], st[2]));
            double[] jt = jitter.translate().resolve(c, "jitter_translate");
            double[] jr = jitter.rotate().resolve(c, "jitter_rotate");
            double js = jitter.scale().resolveConstant(c.sub("jitter_scale"));
            // Jitter counts as active only when some translate or rotate component or the scale
            // amount is non-zero.
            boolean jittered = anyNonZero(jt) || anyNonZero(jr) || js != 0;
            double snapTo = snap.resolveConstant(c.sub("snap"));
            double kk = k.resolveConstant(c.sub("k"));
            // jitter is randomness, so it marks the context as random
            if (jittered) {c.markRandom();}
            // The salt stays the same for one context, and combining it with the copy index gives
            // each copy its own repeatable hash.
            long jitterSalt = c.salted("jitter");
            // One tracker for all copies: if the first copy's resolve does not vary, its node is
            // shared by every copy instead of resolving the child once per copy.
            ResolveContext.IndexTracker tracker = ResolveContext.newTracker(c.tracker());
            List<BGroup.Slot> slots = new ArrayList<>(n);
            // m holds the step applied i times: copy 0 gets the identity and, with a step
            // translate of (2, 0, 0), copy 3 sits at x = 6.
            Affine m = Affine.IDENTITY;
            BNode shared = null;
            for (int i = 0; i < n; i++) {
                if (i > 0) {m = m.then(stepMap);}
                Affine copy = m;
                if (jittered) {
                    // Hash channels 0 to 2 feed the translation jitter, 3 to 5 the rotation, and 6
                    // the scale, so each amount draws an independent value from the same per-copy
                    // hash.
                    long h = SdfHash.combine(jitterSalt, i);
                    // The uniform scale is 1 plus js times a signed hash value, so a js of zero
                    // leaves the copy at size 1.
                    double s = 1 + js * SdfHash.signed(SdfHash.combine(h, 6));
                    Affine local = Affine.scale(s, s, s).then(Affine.rotation(
                            jr[0] * SdfHash.signed(SdfHash.combine(h, 3)),
                            jr[1] * SdfHash.signed(SdfHash.combine(h, 4)),
                            jr[2] * SdfHash.signed(SdfHash.combine(h, 5))
                    ));
                    // Jittered scale and rotation act in the copy's local space before the stepped
                    // map, and translation jitter is added after it in the outer space.
                    copy = local.then(m).then(Affine.translation(
                            jt[0] * SdfHash.signed(SdfHash.combine(h, 0)),
                            jt[1] * SdfHash.signed(SdfHash.combine(h, 1)),
                            jt[2] * SdfHash.signed(SdfHash.combine(h, 2))
                    ));
                }
                // Snapping touches only the translation; the linear part is copied unchanged, and
                // a snap of zero or less turns it off.
                if (snapTo > 0) {
                    // snap the translation to the grid, rounding to the nearest cell
                    copy = new Affine(
                            copy.m00(), copy.m01(), copy.m02(),
                            copy.m10(), copy.m11(), copy.m12(),
                            copy.m20(), copy.m21(), copy.m22(),
                            Math.floor(copy.tx() / snapTo + 0.5) * snapTo,
                            Math.floor(copy.ty() / snapTo + 0.5) * snapTo,
                            Math.floor(copy.tz() / snapTo + 0.5) * snapTo
                    );
                }
                // each copy sees its own copy index and the total
                BNode node = shared != null
                        ? shared
                        : child.resolve(c.copy(i, n, tracker).moved(copy).sub("child"));
                // Reuse is decided once, after copy 0; every slot still gets its own copy
                // transform, so only the child node is shared.
                if (i == 0 && !tracker.varies()) {shared = node;}
                // Repeat slots carry the copy transform and copy index, with priority 0 for every
                // copy.
                slots.add(new BGroup.Slot(node, copy, 0, i));
            }
            // A count of zero produces a group with no slots.
            return new BGroup(slots, kk);
        }

        /**
         * Tests whether any of the three components is non-zero, which turns jitter on.
         */
        private static boolean anyNonZero(double[] v) {
            return v[0] != 0 || v[1] != 0 || v[2] != 0;
        }
    }

    /**
     * Inlines another shape by its identifier, passing parameter values and role renames into it.
     */
    public record Ref(
            Identifier shape,
            Map<String, NumberValue> params,
            Map<String, String> roles
    ) implements SdfNode {
        /**
         * Params and roles are optional maps and default to empty.
         */
        static final MapCodec<Ref> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("shape").forGetter(Ref::shape),
                Codec.unboundedMap(Codec.STRING, NUM).optionalFieldOf("params", Map.of()).forGetter(Ref::params),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("roles", Map.of())
                        .forGetter(Ref::roles)
        ).apply(i, Ref::new));

        @Override
        public String type() {return "ref";}

        @Override
        public BNode resolve(ResolveContext c) {
            // The shape is looked up first, then its root is resolved in a context entered with
            // the params, the roles and a "ref:" plus identifier label.
            SdfShape s = c.shape(shape);
            ResolveContext inner = c.enterShape(s, params, roles, "ref:" + shape);
            return s.root().resolve(inner);
        }
    }

    /** Type-id -> record codec. Adding a node type = one record above + one entry here. */
    public static final Codec<SdfNode> CODEC = Codec.STRING.validate(
            t -> codecFor(t) != null ? DataResult.success(t) : DataResult.error(() -> "Unknown sdf node type '" + t + "'")
    ).dispatch("type", SdfNode::type, t -> codecFor(t));

    /**
     * Maps each type string to its record codec; any unknown string gives null, which the validate
     * step on CODEC turns into a decode error before dispatch. Encoding uses SdfNode::type, so
     * each type() must match a case here, e.g. Sphere's "sphere".
     */
    private static MapCodec<? extends SdfNode> codecFor(String type) {
        return switch (type) {
            case "sphere" -> Sphere.MAP;
            case "box" -> Box.MAP;
            case "round_box" -> RoundBox.MAP;
            case "cylinder" -> Cylinder.MAP;
            case "capsule" -> Capsule.MAP;
            case "round_cone" -> RoundCone.MAP;
            case "cone" -> Cone.MAP;
            case "torus" -> Torus.MAP;
            case "ellipsoid" -> Ellipsoid.MAP;
            case "halfspace" -> HalfSpace.MAP;
            case "terrain" -> Terrain.MAP;
            case "project" -> Project.MAP;
            case "union" -> Union.MAP;
            case "intersect" -> Intersect.MAP;
            case "difference" -> Difference.MAP;
            case "translate" -> Translate.MAP;
            case "rotate" -> Rotate.MAP;
            case "scale" -> Scale.MAP;
            case "displace" -> Displace.MAP;
            case "warp" -> Warp.MAP;
            case "offset" -> Offset.MAP;
            case "round" -> Round.MAP;
            case "shell" -> Shell.MAP;
            case "twist" -> Twist.MAP;
            case "bend" -> Bend.MAP;
            case "layers" -> Layers.MAP;
            case "repeat" -> Repeat.MAP;
            case "path" -> SdfPath.MAP;
            case "foot" -> SdfFoot.MAP;
            case "assemble" -> SdfAssembly.MAP;
            case "roof" -> SdfRoof.MAP;
            case "building" -> SdfBuilding.MAP;
            case "nbt" -> SdfNbt.MAP;
            case "ref" -> Ref.MAP;
            default -> null;
        };
    }
}
