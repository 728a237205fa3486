package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Assigns roles to the inside of a child solid in rings by depth below
 * its surface.
 *
 * Depth is measured by {@link #measure}, or by the child itself when no
 * measure is given. A voxel inside the child whose depth is below
 * {@code depths[i]} takes ring {@code i}'s role (optionally remapped from
 * the child's own role). With {@code no_measure} set, no depth is
 * measured and every inside voxel counts as depth zero.
 *
 * Voxels beyond every ring are checked against {@link #partitions}
 * (thin walls inside partition bodies), then against {@link #fills},
 * and finally take the {@code core} role if one is set. Rings take
 * precedence over partitions, partitions over fills.
 *
 * With {@link #exposed} set and the child measuring itself, a ring voxel
 * only counts when the child actually ends near it.
 */
public final class BLayers implements BNode {
    /**
     * no_measure is written as true whenever the mode is NONE. That includes a NODE layer whose
     * measure was culled away, so such a layer re-decodes as NONE.
     */
    static final MapCodec<BLayers> MAP = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BNode.CODEC.fieldOf("child").forGetter(n -> n.child),
            BNode.CODEC.optionalFieldOf("measure").forGetter(n -> Optional.ofNullable(n.measure)),
            Codec.BOOL.optionalFieldOf("no_measure", false).forGetter(n -> n.mode == BLayers.NONE),
            Codec.DOUBLE.listOf().fieldOf("depths").forGetter(n -> toList(n.depths)),
            Codec.INT.listOf().fieldOf("roles").forGetter(n -> n.roles.stream().toList()),
            Codec.INT.optionalFieldOf("core", -1).forGetter(n -> n.core),
            Codec.INT.listOf().listOf().optionalFieldOf("remap", List.of()).forGetter(n -> n.remapList()),
            Partition.CODEC.listOf().optionalFieldOf("partitions", List.of()).forGetter(n -> n.partitions),
            Codec.BOOL.optionalFieldOf("exposed", false).forGetter(n -> n.exposed),
            BNode.CODEC.listOf().optionalFieldOf("fills", List.of()).forGetter(n -> n.fills)
    ).apply(instance, (child, measure, none, depths, roles, core, remap, parts, exposed, fills) -> new BLayers(
                    child,
                    measure.orElse(null),
                    none,
                    depths.stream().mapToDouble(Double::doubleValue).toArray(),
                    roles,
                    core,
                    fromLists(remap),
                    parts,
                    exposed,
                    fills
            )
                                                               )
    );

    // Remaps travel as flat key/value pair lists ([0,2,12,8]).
    private static List<Map<Integer, Integer>> fromLists(List<List<Integer>> lists) {
        List<Map<Integer, Integer>> out = new ArrayList<>();
        for (List<Integer> l : lists) {
            Map<Integer, Integer> m = new LinkedHashMap<>();
            // Pairs are read two at a time. An odd trailing entry is dropped and a repeated key
            // keeps its last value, so [0,2,12,8,5] gives {0→2, 12→8}.
            for (int i = 0; i + 1 < l.size(); i += 2) {
                m.put(l.get(i), l.get(i + 1));
            }
            out.add(m);
        }
        return out;
    }

    private List<List<Integer>> remapList() {
        List<List<Integer>> out = new ArrayList<>();
        boolean any = false;
        for (Map<Integer, Integer> m : remap) {
            List<Integer> l = new ArrayList<>();
            m.forEach((k, v) -> {
                l.add(k);
                l.add(v);
            });
            any |= !l.isEmpty();
            out.add(l);
        }
        // When every map is empty, the result equals the field's default, List.of().
        return any ? out : List.of();
    }

    private static List<Double> toList(double[] a) {
        List<Double> l = new ArrayList<>();
        for (double v : a) {
            l.add(v);
        }
        return l;
    }

    /**
     * The measure mode: SELF measures depth by the child itself, NODE by
     * the measure node, NONE measures no depth.
     */
    public static final int SELF = 0;
    public static final int NODE = 1;
    public static final int NONE = 2;

    /** An empty shape, for a band that no voxel falls in. */
    private static final BNode NOTHING = new BGroup(List.of(), 0.0);

    private final BNode child;
    @Nullable
    private final BNode measure;
    private final int mode;
    /** Ring depth limits, outermost first; the last one is the total depth. */
    private final double[] depths;
    /** One role per depth: {@code roles.size() == depths.length}. */
    private final List<Integer> roles;
    /** Role of the volume beyond all rings, or -1 to keep the child's role. */
    private final int core;
    /** Per ring: maps the child's role to the ring's output role; unmapped roles get the ring's role. */
    private final List<Map<Integer, Integer>> remap;
    /** Thin walls inside partition bodies, checked after the rings. */
    private final List<Partition> partitions;
    /** In SELF mode, ring voxels only count where the child actually ends nearby. */
    private final boolean exposed;
    /** Solids that claim voxels beyond the rings and partitions, before the core. */
    private final List<BNode> fills;

    /** Shorthand without remaps, partitions or fills. */
    public BLayers(
            BNode child,
            @Nullable BNode measure,
            boolean noMeasure,
            double[] depths,
            List<Integer> roles,
            int core
    ) {
        this(child, measure, noMeasure, depths, roles, core, List.of(), List.of(), false, List.of());
    }

    /** Shorthand without fills. */
    public BLayers(
            BNode child,
            @Nullable BNode measure,
            boolean noMeasure,
            double[] depths,
            List<Integer> roles,
            int core,
            List<Map<Integer, Integer>> remap,
            List<Partition> partitions,
            boolean exposed
    ) {
        this(child, measure, noMeasure, depths, roles, core, remap, partitions, exposed, List.of());
    }

    public BLayers(
            BNode child,
            @Nullable BNode measure,
            boolean noMeasure,
            double[] depths,
            List<Integer> roles,
            int core,
            List<Map<Integer, Integer>> remap,
            List<Partition> partitions,
            boolean exposed,
            List<BNode> fills
    ) {
        this.exposed = exposed;
        this.fills = List.copyOf(fills);
        // Rings are matched to roles by index, so a count mismatch is rejected.
        if (depths.length != roles.size()) {
            throw new IllegalArgumentException("layers need a role per depth");
        }
        this.remap = remap.stream().map(Map::copyOf).toList();
        this.partitions = List.copyOf(partitions);
        this.child = child;
        this.measure = measure;
        // no_measure wins over a given measure. The measure is then kept and counted in leafCount,
        // but never evaluated.
        this.mode = (noMeasure) ? NONE : (measure == null ? SELF : NODE);
        this.depths = depths.clone();
        this.roles = List.copyOf(roles);
        this.core = core;
    }

    @Override
    public String type() {
        return "layers";
    }

    @Override
    public int leafCount() {
        // Leaves of the measure, partition bodies and fills all count, not only the child's.
        int n = child.leafCount() + (measure == null ? 0 : measure.leafCount());
        for (Partition p : partitions) {
            n += p.body.leafCount();
        }
        for (BNode f : fills) {
            n += f.leafCount();
        }
        return n;
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        child.eval(x, y, z, out);
        // A distance of exactly zero counts as inside. Only strictly positive distances leave the
        // child's hit untouched.
        if (out.d > 0) {
            return;
        }
        double depth = 0;
        if (mode == SELF) {
            depth = -out.d;
        } else if (mode == NODE) {
            // Depth is measured into a borrowed hit so that out keeps the child's distance and
            // role. Each acquire is paired with one release.
            SdfHit tmp = out.acquire();
            measure.eval(x, y, z, tmp);
            // Outside the measure counts as depth zero.
            depth = Math.max(0, -tmp.d);
            out.release();
        }
        out.depth = depth;
        // Rings are tested outermost first against a strict bound. With depths [1, 3], depth 0.5
        // is ring 0, depth 2 is ring 1, and depth 3 or more falls beyond the rings.
        for (int i = 0; i < depths.length; i++) {
            // The exposed check only applies in SELF mode. An unconfirmed voxel is retried against
            // the next ring with its larger reach; past the last ring it moves on to partitions,
            // fills and the core.
            if (depth < depths[i] && (!exposed || mode != SELF || confirmed(x, y, z, depths[i], out))) {
                // The remap sees the child's own role, not this result.
                out.role = (i < remap.size()) ? remap.get(i).getOrDefault(out.role, roles.get(i)) : roles.get(i);
                return;
            }
        }
        // The borrowed hit is acquired only when there is something to check, and every exit below
        // releases it exactly once.
        if (!partitions.isEmpty() || !fills.isEmpty()) {
            SdfHit tmp = out.acquire();
            for (Partition p : partitions) {
                double d = p.wallDistance(x, y, z, tmp);
                // The voxel must be inside the body and no deeper than the thickness. With
                // thickness 1, d = -0.5 is wall and d = -1.5 is not.
                if (d < 0 && d >= -p.thickness) {
                    out.role = p.role;
                    out.release();
                    return;
                }
            }
            // Fills claim what the rings and partitions left, before the core.
            for (BNode f : fills) {
                f.eval(x, y, z, tmp);
                if (tmp.d < 0) {
                    out.role = tmp.role;
                    // Carry over the fill's stamps where it set them.
                    if (tmp.slopeDir >= 0) {
                        out.slopeDir = tmp.slopeDir;
                    }
                    if (tmp.level != 0) {
                        out.level = tmp.level;
                    }
                    if (tmp.roomId >= 0) {
                        out.roomId = tmp.roomId;
                    }
                    if (tmp.roomType >= 0) {
                        out.roomType = tmp.roomType;
                    }
                    if (tmp.roomHeight != 0.0) {
                        out.roomHeight = tmp.roomHeight;
                    }
                    out.release();
                    return;
                }
            }
            out.release();
        }
        // A negative core keeps whatever role the child wrote.
        if (core >= 0) {
            out.role = core;
        }
    }

    /**
     * Does the child actually end near this voxel? True when the child is
     * outside just past the surface along its gradient, or outside at an
     * axis neighbour within the ring's reach. A flat gradient counts as
     * confirmed.
     */
    private boolean confirmed(double x, double y, double z, double reach, SdfHit out) {
        // All probes below write into tmp, so out still holds the child's distance at the voxel.
        double d0 = out.d;
        SdfHit tmp = out.acquire();
        try {
            // These are central differences half a block to each side. The gradient is normalized,
            // so it needs no division by 2e.
            double e = 0.25;
            double gx = dist(x + e, y, z, tmp) - dist(x - e, y, z, tmp);
            double gy = dist(x, y + e, z, tmp) - dist(x, y - e, z, tmp);
            double gz = dist(x, y, z + e, tmp) - dist(x, y, z - e, tmp);
            double len = Math.sqrt(gx * gx + gy * gy + gz * gz);
            if (len < 1.0e-6) {
                return true;
            }
            gx /= len;
            gy /= len;
            gz /= len;
            // This steps from the voxel to just past the surface. At d0 = -2 the probe lands 2.1
            // along the gradient.
            double t = -d0 + 0.1;
            if (dist(x + gx * t, y + gy * t, z + gz * t, tmp) > 0) {
                // Outside just past the surface: the solid ends here.
                return true;
            }
            // Otherwise probe the six axis neighbours at growing radius
            // while still within the ring's reach.
            int k = Math.max(1, (int) Math.ceil(reach));
            // Reach 2 probes radii 1 and 2, reach 1.5 only radius 1, and reach 0.4 none, since 0.5
            // is not below it.
            for (int r = 1; r <= k && (r - 0.5) < reach; r++) {
                if (outside(x + r, y, z, tmp) || outside(x - r, y, z, tmp)
                        || outside(x, y + r, z, tmp) || outside(x, y - r, z, tmp)
                        || outside(x, y, z + r, tmp) || outside(x, y, z - r, tmp)) {
                    return true;
                }
            }
            return false;
        } finally {
            // The release in finally pairs with the acquire even when a child evaluation throws.
            out.release();
        }
    }

    private double dist(double x, double y, double z, SdfHit tmp) {
        child.eval(x, y, z, tmp);
        return tmp.d;
    }

    private boolean outside(double x, double y, double z, SdfHit tmp) {
        child.eval(x, y, z, tmp);
        return tmp.d > 0;
    }

    @Override
    public BNode rounded(double r) {
        return new BLayers(
                child.rounded(r),
                measure == null ? null : measure.rounded(r),
                mode == NONE,
                depths,
                roles,
                core,
                remap,
                partitions,
                exposed,
                roundedFills(r)
        );
    }

    private List<BNode> roundedFills(double r) {
        List<BNode> l = new ArrayList<>();
        for (BNode f : fills) {
            l.add(f.rounded(r));
        }
        return l;
    }

    @Override
    public Aabb bounds(double margin) {
        // Every role lies inside the child, because eval leaves points outside it untouched. The
        // child's bounds therefore cover the whole node.
        return child.bounds(margin);
    }

    @Override
    @Nullable
    public BNode cull(Aabb box, double margin) {
        double total = depths.length == 0 ? 0 : depths[depths.length - 1];
        // In SELF mode, depths inside the box depend on child surfaces up to the total depth away,
        // and exposed probes reach further still. Margin 1 with total 3 gives 4, or 1 + 6 + 2 = 9
        // with exposed.
        BNode c = child.cull(box, mode == SELF
                ? margin + total * (exposed ? 2 : 1) + (exposed ? 2 : 0)
                : margin);
        if (c == null) {
            return null;
        }
        // Voxels above a partition's top evaluate its body at the top, so
        // the box a partition body is culled against must reach that height.
        List<Partition> kept = new ArrayList<>();
        for (Partition p : partitions) {
            Aabb wide = new Aabb(box.minX(), Math.min(box.minY(), p.top - 1.0), box.minZ(), box.maxX(), Math.max(box.maxY(), p.top), box.maxZ());
            BNode b = p.body.cull(Double.isInfinite(p.top) ? box : wide, margin + p.thickness);
            if (b != null) {
                // The already resolved top is passed on, so it is not recomputed from the culled
                // body's smaller bounds.
                kept.add(new Partition(b, p.thickness, p.role, p.top));
            }
        }
        List<BNode> keptFills = new ArrayList<>();
        for (BNode f : fills) {
            BNode b = f.cull(box, margin);
            if (b != null) {
                keptFills.add(b);
            }
        }
        if (mode != NODE) {
            return new BLayers(c, null, mode == NONE, depths, roles, core, remap, kept, exposed, keptFills);
        }
        // Depths inside the box need the measure's surfaces up to the total depth away. If the
        // measure culls to null, the new node takes NONE mode.
        BNode m = measure.cull(box, margin + total);
        return new BLayers(c, m, m == null, depths, roles, core, remap, kept, exposed, keptFills);
    }

    /**
     * Rebuilds the volume of the wanted roles: the child's own matching
     * parts, ring bands, remapped child parts, the core, partition walls
     * and fills, combined in a group.
     */
    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        List<BNode> parts = new ArrayList<>();
        // Bands are cut from the same field that eval measures depth with. In NONE mode band goes by
        // depth 0 and never reads it.
        BNode m = (mode == NODE) ? measure : child;
        // The child keeps its own role only beyond every ring, and only without a core.
        BNode c = core >= 0 ? null : child.restrict(roles);
        if (c != null) {
            parts.add(new BIntersect(List.of(c, band(m, depths.length == 0 ? 0 : depths[depths.length - 1], Double.POSITIVE_INFINITY)), 0));
        }
        double from = 0;
        // Each band runs from the previous ring's depth to this one: depths [1, 3] give [0, 1) and
        // [1, 3).
        for (int i = 0; i < depths.length; i++) {
            if (roles.contains(this.roles.get(i))) {
                parts.add(band(m, from, depths[i]));
            } else if (i < remap.size()) {
                // Child roles remapped onto a wanted role: keep those child
                // parts within this ring's band.
                Set<Integer> sources = new HashSet<>();
                remap.get(i).forEach((src, dst) -> {
                    if (roles.contains(dst)) {
                        sources.add(src);
                    }
                });
                BNode part = sources.isEmpty() ? null : child.restrict(sources);
                if (part != null) {
                    parts.add(new BIntersect(List.of(part, band(m, from, depths[i])), 0));
                }
            }
            from = depths[i];
        }
        if (core >= 0 && roles.contains(core)) {
            // The core band runs from the deepest ring downward without limit.
            parts.add(band(m, from, Double.POSITIVE_INFINITY));
        }
        // A partition's wall is its body minus the body shrunk by the thickness.
        for (Partition p : partitions) {
            if (roles.contains(p.role)) {
                parts.add(new BDifference(p.body, List.of(new BOffset(p.body, new Scalar.Const(-p.thickness))), 0));
            }
        }
        // Fills only count below the deepest ring. In NONE mode that is the whole child when no ring
        // takes depth 0, and nothing otherwise.
        for (BNode f : fills) {
            BNode r = f.restrict(roles);
            if (r != null) {
                parts.add(new BIntersect(List.of(r, mode == NONE ? band(m, from, Double.POSITIVE_INFINITY) : new BOffset(m, new Scalar.Const(
                        -(depths.length == 0 ? 0 : depths[depths.length - 1]))
                )), 0));
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        if (parts.size() == 1) {
            // A single part needs no group.
            return parts.get(0);
        }
        List<BGroup.Slot> slots = new ArrayList<>();
        for (BNode p : parts) {
            slots.add(new BGroup.Slot(p, null, 0, -1));
        }
        return new BGroup(slots, 0);
    }

    /** Child volume whose depth in {@code measured} lies between {@code from} and {@code to}. */
    private BNode band(BNode measured, double from, double to) {
        // Without a measure every inside voxel has depth 0, so the band is the whole child or nothing.
        if (mode == NONE) {
            return from <= 0 && 0 < to ? child : NOTHING;
        }
        BNode b = child;
        // With from at 0 no lower cut is needed, since every child point has depth of at least 0.
        if (from > 0) {
            // Shrinking the measured field by from keeps only points at depth from or more.
            b = new BIntersect(List.of(child, new BOffset(measured, new Scalar.Const(-from))), 0);
        }
        if (Double.isInfinite(to)) {
            return b;
        }
        // Removing the measured field shrunk by to drops depth to and beyond, leaving [from, to).
        return new BDifference(b, List.of(new BOffset(measured, new Scalar.Const(-to))), 0);
    }

    /**
     * A wall of the given {@code thickness} just inside {@code body},
     * taking {@code role}. Above {@code top} the body is evaluated at the
     * top height. A NaN top defaults to half a block below the body's top
     * bound, or to infinity when the body's bounds are empty or unbounded.
     */
    public record Partition(BNode body, double thickness, int role, double top) {
        /**
         * An infinite top is left out when encoding. A missing top decodes as NaN and is resolved
         * again from the body's bounds.
         */
        static final Codec<Partition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BNode.CODEC.fieldOf("body").forGetter(Partition::body),
                Codec.DOUBLE.fieldOf("thickness").forGetter(Partition::thickness),
                Codec.INT.fieldOf("role").forGetter(Partition::role),
                Codec.DOUBLE.optionalFieldOf("top")
                        .forGetter(p -> Double.isInfinite(p.top) ? Optional.empty() : Optional.of(p.top))
        ).apply(instance, (body, thickness, role, top) -> new Partition(
                body, thickness, role, top.orElse(Double.NaN)
        )));

        /** Resolves a NaN top from the body's bounds. */
        public Partition {
            if (Double.isNaN(top)) {
                Aabb pb = body.bounds(0);
                // The top sits half a block below the top bound: a body topping out at 12 gets top
                // 11.5.
                top = (pb.isEmpty() || !pb.isFinite()) ? Double.POSITIVE_INFINITY
                        : pb.maxY() - 0.5;
            }
        }

        public Partition(BNode body, double thickness, int role) {
            this(body, thickness, role, Double.NaN);
        }

        /** Signed distance to the body, with y clamped to {@code top}. */
        double wallDistance(double x, double y, double z, SdfHit tmp) {
            // Above top the body is sampled at top, so the wall continues straight up. With top
            // 10, y = 14 reads the body at y = 10.
            body.eval(x, y > top ? top : y, z, tmp);
            return tmp.d;
        }
    }
}
