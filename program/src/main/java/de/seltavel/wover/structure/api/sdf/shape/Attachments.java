package de.seltavel.wover.structure.api.sdf.shape;

import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BStream;
import de.seltavel.wunderlib.math.sdf.BankProfile;
import de.seltavel.wunderlib.math.sdf.SdfHash;
import de.seltavel.wunderlib.math.sdf.SdfHit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * "attach" on a wover:sdf node: picks anchors on the path of the owner, filters and draws them
 * deterministically and puts the attached shapes into {@link BGroup.Slot}s.
 */
final class Attachments {

    private Attachments() {}

    /**
     * err is put directly in front of every message, so it carries its own separator.
     */
    record Entry(SdfAttach attach, ResolveContext ctx, long salt, String err) {}

    /** Everything one resolve has to know about the owner. */
    static final class Source {
        final String who;
        final PathGraph graph;
        final List<Integer> lines;
        final @Nullable Map<Integer, double[]> radius;
        final SdfAttach.T t;
        final @Nullable String group;
        final @Nullable Set<String> groups;
        final boolean forks;
        final double scale;
        final boolean mirrored;
        final @Nullable BStream channel;
        final int water;
        private @Nullable List<Anchor> nodes;

        Source(
            String who,
            PathGraph graph,
            List<Integer> lines,
            @Nullable Map<Integer, double[]> radius,
            SdfAttach.T t,
            @Nullable String group,
            @Nullable Set<String> groups,
            boolean forks,
            double scale,
            boolean mirrored,
            @Nullable BStream channel,
            int water
        ) {
            this.who = who;
            this.graph = graph;
            this.lines = lines;
            this.radius = radius;
            this.t = t;
            this.group = group;
            this.groups = groups;
            this.forks = forks;
            this.scale = scale;
            this.mirrored = mirrored;
            this.channel = channel;
            this.water = water;
        }

        /**
         * The nodes are built on first use and then shared by every block of this owner.
         */
        List<Anchor> nodes() {
            if (nodes == null) {
                nodes = Anchor.nodes(graph, lines, radius);
            }
            return nodes;
        }
    }

    /** One chosen anchor of one attach block. The shape is null for a bare block (neither shape nor pool). */
    record Chosen(
        SdfAttach entry,
        ResolveContext entryCtx,
        @Nullable SdfNode shape,
        double[] pos,
        double[] tangent,
        double[] side,
        long drawn
    ) {
    }

    /**
     * Frame the chosen points are put into. {@code graphToSlot} null is the own frame: the points are kept as
     * they are.
     */
    record Frame(
        @Nullable Affine graphToSlot, @Nullable Affine linear, boolean slotIsStructure
    ) {
        static final Frame OWN = new Frame(null, null, false);
    }

    /** Upper limit of the shapes placed by one {@link #place} call. */
    static final int MAX_ATTACHED = 4096;
    /** Upper limit of the points along the path of one attach block. */
    static final int MAX_CANDIDATES = 65536;

    /** Draws the anchors of all attach blocks in {@code entries} and adds the chosen ones to {@code out}. */
    static void choose(ResolveContext owner, List<Entry> entries, Source s, Frame f, List<Chosen> out) {
        if (entries.isEmpty()) {return;}

        // the choice depends on random draws
        owner.markRandom();

        for (Entry entry : entries) {
            SdfAttach a = entry.attach();
            ResolveContext ec = entry.ctx();
            long saltE = entry.salt();
            String err = entry.err();

            SdfAttach.At at = a.where();
            SdfAttach.Filters fl = a.filters();
            SdfAttach.Place pl = a.place();

            if (at == SdfAttach.At.FORKS && !s.forks) {
                throw new IllegalArgumentException(err + "the generator " + s.who + " has one line and no forks");
            } else if (fl.group().isPresent() && s.groups == null) {
                throw new IllegalArgumentException(err + "the generator " + s.who + " has no groups, \"group\" is not allowed");
            } else if (fl.group().isPresent() && !s.groups.contains(fl.group().get())) {
                // The groups are sorted so the message is the same on every run.
                throw new IllegalArgumentException(err + "no group '" + fl.group().get() + "' ("
                    + String.join(", ", s.groups.stream().sorted().toList()) + ")");
            }

            // The block's own group overrides the owner's group.
            String group = fl.group().orElse(s.group); // null without groups
            SdfAttach.Levels levels = fl.level().orElse(null);
            String on = on(a, s, err);

            double chance = fl.chance().resolveConstant(ec.sub("chance"));
            double tMin = fl.minT().resolveConstant(ec.sub("min_t"));
            double tMax = fl.maxT().resolveConstant(ec.sub("max_t"));
            double rMin = fl.minRadius().resolveConstant(ec.sub("min_radius"));
            double rMax = fl.maxRadius().resolveConstant(ec.sub("max_radius"));
            double gap0 = fl.minDistance().resolveConstant(ec.sub("min_distance"));
            // This form also rejects NaN.
            if (!(gap0 >= 0)) {throw new IllegalArgumentException(err + "min_distance must not be negative");}
            double side0 = pl.side().resolveConstant(ec.sub("side"));
            if (!(side0 >= 0)) {throw new IllegalArgumentException(err + "side must not be negative");}
            // Spacing is scaled the same way further down.
            double gap = gap0 * s.scale; // scaled like the path
            double side = side0 * s.scale;

            // The block's t kind wins over the owner's default.
            boolean root = fl.t().orElse(s.t) == SdfAttach.T.ROOT;
            boolean bare = a.shape().isEmpty() && a.pool().isEmpty();
            double[] weights = weights(a, ec, err);

            List<Anchor> cands;
            if (at == SdfAttach.At.ALONG) {
                SdfAttach.Spacing sp = a.spacing().orElseThrow();
                double min0 = sp.min().resolveConstant(ec.sub("spacing_min"));
                double max0 = sp.max().resolveConstant(ec.sub("spacing_max"));
                // Both bounds are checked before scaling, and NaN fails.
                if (!(min0 >= 0.5) || !(max0 >= min0)) {
                    throw new IllegalArgumentException(err + "spacing min must be at least 0.5 and max not below min");
                }
                cands = new ArrayList<>();
                for (int li : s.lines) {
                    PathGraph.Line l = s.graph.lines().get(li);
                    if (!lineOk(l, group, levels)) {continue;}
                    // ask for at most one point past the limit, so an overflow is noticed
                    List<Anchor> pts = Anchor.along(
                        s.graph,
                        li,
                        min0 * s.scale,
                        max0 * s.scale,
                        SdfHash.combine(saltE, li),
                        s.radius == null ? null : s.radius.get(li),
                        MAX_CANDIDATES + 1 - cands.size()
                    );
                    cands.addAll(pts);
                    if (cands.size() > MAX_CANDIDATES) {
                        throw new IllegalArgumentException(err + "more than "
                            + MAX_CANDIDATES + " points along the path, raise the spacing");
                    }
                }
            } else {cands = s.nodes();}

            // anchor flag bit of the kind, 0 takes every point
            int bit = switch (at) {
                case TIPS -> 2;
                case NODES -> 1;
                case FORKS -> 16;
                case START -> 4;
                case END -> 8;
                case ALONG -> 0;
            };

            // min_distance is checked per block against the points it already chose, in the graph frame
            List<double[]> mine = new ArrayList<>();

            for (Anchor an : cands) {
                // Along points come only from lines that already passed lineOk, so only node
                // anchors are filtered again here.
                if (bit != 0 && !an.is(bit)) {continue;}
                // node anchors are filtered by the group and level of their line
                if (bit != 0 && !lineOk(s.graph.lines().get(an.line()), group, levels)) {continue;}

                double t = root ? an.tRoot() : an.tLine();
                // Both the t range and the radius range are inclusive.
                if (t < tMin || t > tMax || an.radius() < rMin || an.radius() > rMax) {continue;}

                // each anchor has its own draws: chance, side and pick
                int k = at == SdfAttach.At.ALONG ? an.index() : an.sample();
                long sl = SdfHash.combine(saltE, an.line());
                // Every test here is written as !(x < limit), so a NaN chance rejects every
                // anchor. The draws use offsets 4k+1 for chance, 4k+2 for a random side and 4k+3
                // for the pick, so they never share a hash input. They depend only on the block
                // salt, the line and k, so an anchor keeps its draws when its neighbours are
                // filtered out.
                if (!(SdfHash.unit(SdfHash.combine(sl, 4L * k + 1)) < chance)) {continue;}
                // The same value keys the turn in place(), so the pool pick and the turn stay tied
                // to the anchor.
                long drawn = SdfHash.combine(sl, 4L * k + 3); // drives the pool pick and the turn
                SdfNode shape = bare ? null : shape(a, weights, drawn);
                // A bare block keeps its anchor with a null shape. An empty pool entry drops the
                // anchor.
                if (!bare && shape == null) {continue; } // an empty pool entry

                double[] p = an.pos();
                double sign = switch (pl.sides()) { // sign of the side
                    case ALTERNATE -> k % 2 == 0 ? 1 : -1;
                    case LEFT -> 1;
                    case RIGHT -> -1;
                    case RANDOM -> SdfHash.unit(SdfHash.combine(sl, 4L * k + 2)) < 0.5 ? 1 : -1;
                };
                // This also applies to LEFT and RIGHT.
                if (s.mirrored) {sign = -sign;} // a mirrored path swaps left and right
                // Left is (tz, -tx) divided by the horizontal length. For example, a tangent of
                // (1, 0, 0) gives (0, 0, -1). A vertical tangent has no horizontal part and falls
                // back to (0, 0, -1).
                double h = Math.hypot(an.tx(), an.tz());
                double lx = h > 1e-9 ? an.tz() / h : 0;
                double lz = h > 1e-9 ? -an.tx() / h : -1; // horizontal left of the tangent
                // push the point sideways
                if (side > 0) {p[0] += lx * side * sign; p[2] += lz * side * sign;}

                // into the frame of the slots
                double[] q = toSlot(f, p);
                double[] tq = tangentToSlot(f, an.tangent());
                // The side vector includes the sign, so it points to the side that was chosen.
                double[] sq = tangentToSlot(f, new double[]{lx * sign, 0, lz * sign});

                // This runs before the min_distance test, so a spot with no height is dropped
                // without taking up room.
                if (!ground(owner, s, f, on, q, err)) {continue;}

                // The spacing test uses p, which is in the graph frame before the ground height is
                // applied, so "on" does not change which points pass. Only points that pass every
                // filter and the ground test are added to the list, so a point without ground
                // never blocks another.
                if (gap > 0) {
                    boolean ok = true;
                    for (double[] o : mine) {
                        double dx = o[0] - p[0], dy = o[1] - p[1], dz = o[2] - p[2];
                        if (dx * dx + dy * dy + dz * dz < gap * gap) {ok = false; break;}
                    }
                    if (!ok) {continue;}
                    mine.add(p);
                }
                out.add(new Chosen(a, ec, shape, q, tq, sq, drawn));
            }
        }
    }

    private static boolean lineOk(PathGraph.Line l, @Nullable String group, SdfAttach.@Nullable Levels levels) {
        return (group == null || group.equals(l.group()))
            && (levels == null || levels.contains(l.level()));
    }

    /** Resolves "on"; "banks" and "water" are only for a path with a channel. */
    private static String on(SdfAttach a, Source s, String err) {
        // Without an explicit "on", grounded paths read the ground and others keep the anchor
        // height.
        String on = a.place().on().orElse(s.graph.grounded() ? "ground" : "anchor");
        if (on.equals("banks") || on.equals("water")) {
            if (s.channel == null) {
                throw new IllegalArgumentException(err + "\"on\": \"" + on + "\" is only for a path with a channel");
            } else if (on.equals("banks") && s.channel.banks() == null) {
                throw new IllegalArgumentException(err + "\"on\": \"banks\" needs the \"banks\" of the channel");
            }
        }
        return on;
    }

    /**
     * This returns null when there is no pool. NaN and negative weights are rejected, and the sum
     * must be positive.
     */
    private static double @Nullable [] weights(SdfAttach a, ResolveContext ec, String err) {
        if (a.pool().isEmpty()) {return null;}
        List<SdfAttach.PoolEntry> pool = a.pool().get();
        double[] w = new double[pool.size()];
        double total = 0;
        for (int i = 0; i < w.length; i++) {
            w[i] = pool.get(i).weight().resolveConstant(ec.sub("pool").sub(i).sub("weight"));
            if (!(w[i] >= 0)) {
                throw new IllegalArgumentException(err + "the weight of pool entry " + i + " is negative");
            }
            total += w[i];
        }
        if (!(total > 0)) {throw new IllegalArgumentException(err + "the weights of the pool are all 0");}
        return w;
    }

    /** Chosen shape of a pool, the "empty" entry returns null (the anchor stays blank). */
    private static @Nullable SdfNode shape(SdfAttach a, double @Nullable [] weights, long drawn) {
        if (weights == null) {return a.shape().orElseThrow();}
        double total = 0;
        for (double v : weights) {total += v;}
        double t = SdfHash.unit(drawn) * total;
        // The last entry is the default in case rounding leaves t at or above 0. Zero weights are
        // skipped, so they are never picked inside the loop. For example, with weights [1, 0, 3]
        // and a unit draw of 0.5, t is 2, then 1 after the first entry, then -2 at entry 2, so
        // entry 2 is picked.
        int pick = weights.length - 1;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] <= 0) {continue;}
            t -= weights[i];
            if (t < 0) {
                pick = i;
                break;
            }
        }
        SdfAttach.PoolEntry pe = a.pool().orElseThrow().get(pick);
        return pe.empty() ? null : pe.shape().orElseThrow();
    }

    private static double[] toSlot(Frame f, double[] p) {
        Affine m = f.graphToSlot();
        // The copy matters because ground() writes q[1]. Without it, in the own frame, that write
        // would change p, and p may already be stored in the min_distance list.
        if (m == null) {return p.clone();}
        return new double[]{m.applyX(p[0], p[1], p[2]), m.applyY(p[0], p[1], p[2]), m.applyZ(p[0], p[1], p[2])};
    }

    private static double[] tangentToSlot(Frame f, double[] t) {
        Affine m = f.graphToSlot();
        // With no transform, the tangent is returned as is, without a copy and without
        // normalising.
        if (m == null) {return t;}
        double x = m.m00() * t[0] + m.m01() * t[1] + m.m02() * t[2];
        double y = m.m10() * t[0] + m.m11() * t[1] + m.m12() * t[2];
        double z = m.m20() * t[0] + m.m21() * t[1] + m.m22() * t[2];
        double len = Math.sqrt(x * x + y * y + z * z);
        // A tangent that collapses to zero falls back to up.
        return len > 1e-12 ? new double[]{x / len, y / len, z / len} : new double[]{0, 1, 0};
    }

    /**
     * Sets {@code q[1]} to the height given by "on". Reports {@code false} when there is no height at the spot.
     */
    private static boolean ground(ResolveContext owner, Source s, Frame f, String on, double[] q, String err) {
        // "anchor" keeps the height of the point.
        if (on.equals("anchor")) {return true;}
        // x/z in structure space; the vertical offset of the frame is taken off again at the end
        double sx, sz, ty;
        // In a structure slot, q is already in structure space. Otherwise the owner frame's
        // translation is added to reach it, and ty is taken off again at the end so that q[1]
        // stays in the slot frame.
        if (f.slotIsStructure()) {
            sx = q[0];
            sz = q[2];
            ty = 0;
        } else {
            Affine fr = owner.frame();
            if (fr == null) {
                throw new IllegalArgumentException(err + "\"on\": \"" + on
                    + "\" reads the ground and cannot be inside twist, bend or warp");
            }
            sx = q[0] + fr.tx();
            sz = q[2] + fr.tz();
            ty = fr.ty();
        }
        double h;
        if (on.equals("water")) {
            // centre of the cell
            double cx = Math.floor(sx + 0.5), cz = Math.floor(sz + 0.5);
            // A reach of 1e9 turns this into a search over the whole channel.
            BStream.Near n = s.channel.nearest(cx, cz, 1e9);
            if (n == null) {return false;}
            h = waterSurface(s.channel, s.water, cx, cz, n.level());
        } else if (on.equals("banks")) {
            double natural = sample(owner, null, sx, sz, err, on);
            if (Double.isNaN(natural)) {return false;}
            BankProfile banks = s.channel.banks();
            double bed = s.channel.bedThickness();
            double cx = Math.floor(sx + 0.5), cz = Math.floor(sz + 0.5);
            BStream.Near n = s.channel.nearest(cx, cz, banks.reach(bed));
            // outside the reach of the channel the natural ground stays
            h = n == null ? natural
                : banks.target(n.edge() <= 0 ? waterSurface(s.channel, s.water, cx, cz, n.level()) : n.bank(),
                    natural, n.edge(), bed, 0);
        } else {
            // "ground" reads the graph's terrain when the path is grounded and the default terrain
            // otherwise. Any other value is used as a terrain name.
            h = sample(owner, on.equals("ground") ? (s.graph.grounded() ? s.graph.terrain() : null) : on,
                sx, sz, err, on);
            if (Double.isNaN(h)) {return false;} // no ground here
        }
        q[1] = h - ty;
        return true;
    }

    /**
     * The height of the water at the cell, found by evaluating the stream from the top down for the water role;
     * {@code fallback} when none is found.
     */
    static double waterSurface(BStream stream, int water, double cx, double cz, double fallback) {
        double[] p = stream.pieces();
        double top = Double.NEGATIVE_INFINITY, bottom = Double.POSITIVE_INFINITY;
        // Pieces are laid out with a stride of 21 doubles, and any trailing values that do not
        // fill a whole piece are ignored.
        for (int o = 0; o + 21 <= p.length; o += 21) {
            top = Math.max(top, p[o + 8]);
            bottom = Math.min(bottom, p[o + 8] - Math.max(p[o + 6], p[o + 7]));
        }
        // A negative role or an empty piece list skips the scan.
        if (water < 0 || top == Double.NEGATIVE_INFINITY) {return fallback;}
        SdfHit hit = new SdfHit();
        // The scan goes from the highest piece top down to two cells below the lowest bottom,
        // evaluating each cell at its centre r + 0.5. For example, a top of 64.3 starts the scan
        // at r = 65, and a water hit at r = 62 returns 63.
        for (int r = (int) Math.ceil(top); r >= (int) Math.floor(bottom) - 2; r--) {
            stream.eval(cx, r + 0.5, cz, hit);
            if (hit.d < 0 && hit.role == water) {return r + 1;} // top of the water cell
        }
        return fallback;
    }

    private static double sample(ResolveContext owner, @Nullable String name, double x, double z, String err, String on) {
        TerrainSampler t = owner.terrain(name);
        if (t == null) {
            throw new IllegalArgumentException(err + "\"on\": \"" + on + "\" needs the ground (a wover:sdf structure)");
        }
        return t.height(x, z);
    }

    /**
     * Resolves the chosen shapes and puts them into {@code slots}, each placed at its anchor.
     */
    static void place(
        ResolveContext c,
        String who,
        List<Chosen> chosen,
        Frame f,
        List<BGroup.Slot> slots
    ) {
        // This is checked before any shape is resolved.
        if (chosen.size() > MAX_ATTACHED) {
            throw new IllegalArgumentException(who + chosen.size()
                + " attached shapes are more than " + MAX_ATTACHED + ", raise min_distance or lower chance");
        }
        // Each place() call starts its own index tracker.
        ResolveContext.IndexTracker tracker = ResolveContext.newTracker(c.tracker());
        // only the linear part of the frame, without translation
        Affine lin = f.linear() == null ? null
            : new Affine(f.linear().m00(), f.linear().m01(), f.linear().m02(), f.linear().m10(), f.linear().m11(),
                f.linear().m12(),
                f.linear().m20(), f.linear().m21(), f.linear().m22(), 0, 0, 0);
        for (int copy = 0; copy < chosen.size(); copy++) {
            Chosen ch = chosen.get(copy);
            SdfAttach.Place pl = ch.entry().place();
            // The offset is turned only by the linear part of the frame, not by align or turn.
            double[] o = pl.offset().resolve(ch.entryCtx(), "offset");
            double turn = pl.turn().resolveConstant(ch.entryCtx().sub("turn").sub(ch.drawn()));
            double[] p = ch.pos();
            Affine m = orient(
                lin == null ? Affine.IDENTITY : lin,
                ch.tangent(),
                pl.align(),
                turn,
                pl.snap()
            );
            // offset in the local frame, not the world
            double ox = lin == null ? o[0] : lin.applyX(o[0], o[1], o[2]);
            double oy = lin == null ? o[1] : lin.applyY(o[0], o[1], o[2]);
            double oz = lin == null ? o[2] : lin.applyZ(o[0], o[1], o[2]);
            Affine at = new Affine(
                m.m00(),
                m.m01(),
                m.m02(),
                m.m10(),
                m.m11(),
                m.m12(),
                m.m20(),
                m.m21(),
                m.m22(),
                p[0] + ox,
                p[1] + oy,
                p[2] + oz
            );
            // A structure slot sets the frame, and any other slot moves the context.
            ResolveContext cc = f.slotIsStructure() ? ch.entryCtx().withFrame(at) : ch.entryCtx().moved(at);
            // The copy index and count come from this call's list order, and the same index goes
            // into the slot.
            BNode node = ch.shape().resolve(cc.copy(copy, chosen.size(), tracker).sub("shape"));
            slots.add(new BGroup.Slot(node, at, pl.priority(), copy));
        }
    }

    /** Orientation of the local frame per {@code align}; whole degrees are kept exact. */
    static Affine orient(Affine l, double[] t, SdfAttach.Align align, double turn, int snap) {
        // Nothing to change, so l is returned as it is, without snapping.
        if (align == SdfAttach.Align.NONE && turn == 0 && snap == 0) {return l;}
        if (align == SdfAttach.Align.FULL) {
            // This is the up axis of l (column 1), which is turned onto the tangent. A degenerate
            // column falls back to +y.
            double ux = l.m01(), uy = l.m11(), uz = l.m21();
            double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            if (ul > 1e-12) {ux /= ul; uy /= ul; uz /= ul;} else {ux = 0; uy = 1; uz = 0;}
            Affine m = turn == 0 ? l : Affine.rotation(0, turn, 0).then(l);
            return m.then(rotationBetween(ux, uy, uz, t[0], t[1], t[2])).snapExact();
        }
        // yaw only: rotate about the y axis
        double xx = l.m00(), xz = l.m20();
        double phi0 = Math.hypot(xx, xz) > 1e-9 ? yaw(xx, xz) : 0;
        double phi = align == SdfAttach.Align.PATH && Math.hypot(t[0], t[2]) > 1e-9
            ? yaw(t[0], t[2]) : phi0;
        phi += turn;
        // This rounds the yaw to the nearest quarter turn. For example, 134 becomes 90 and 136
        // becomes 180.
        if (snap == 90) {phi = 90 * Math.floor(phi / 90 + 0.5);}
        double delta = clean(phi - phi0);
        // A zero delta skips the extra product, but the result is still snapped.
        return delta == 0 ? l.snapExact() : l.then(Affine.rotation(0, delta, 0)).snapExact();
    }

    /** Yaw in degrees out of the forward direction (x,z); StrictMath keeps the result the same everywhere. */
    static double yaw(double x, double z) {
        // For example, yaw(1, 0) is 0 and yaw(0, 1) is -90.
        return clean(StrictMath.toDegrees(StrictMath.atan2(-z, x)));
    }

    private static double clean(double deg) {
        double r = Math.rint(deg);
        // Values within 1e-9 of a whole degree snap to it. For example, 89.9999999999 becomes 90.
        // Adding 0.0 turns -0.0 into 0.0.
        return Math.abs(deg - r) <= 1e-9 ? r + 0.0 : deg;
    }

    /** Rotation that turns the unit vector a onto the unit vector b. */
    static Affine rotationBetween(double ax, double ay, double az, double bx, double by, double bz) {
        double c = ax * bx + ay * by + az * bz;
        // The general formula divides by 1 + c, which blows up for opposite vectors. In that case
        // the code uses a half turn about an axis perpendicular to a.
        if (c < -0.999999999999) {
            // almost opposite: turn 180° about an axis perpendicular to a
            double ux = 0, uy = az, uz = -ay;
            double len = Math.sqrt(uy * uy + uz * uz);
            // When a lies close to the x axis, (0, az, -ay) is almost zero, so the other
            // perpendicular (ay, -ax, 0) is used instead.
            if (len < 1e-6) {ux = ay; uy = -ax; uz = 0; len = Math.sqrt(ux * ux + uy * uy);}
            ux /= len;
            uy /= len;
            uz /= len;
            return new Affine(
                2 * ux * ux - 1,
                2 * ux * uy,
                2 * ux * uz,
                2 * uy * ux,
                2 * uy * uy - 1,
                2 * uy * uz,
                2 * uz * ux,
                2 * uz * uy,
                2 * uz * uz - 1,
                0,
                0,
                0
            );
        }
        // Here v = a × b and c = a · b. Both inputs must already be unit vectors.
        double vx = ay * bz - az * by, vy = az * bx - ax * bz, vz = ax * by - ay * bx;
        double k = 1 / (1 + c);
        return new Affine(
            1 - (vy * vy + vz * vz) * k,
            -vz + (vx * vy) * k,
            vy + (vx * vz) * k,
            vz + (vx * vy) * k,
            1 - (vx * vx + vz * vz) * k,
            -vx + (vy * vz) * k,
            -vy + (vx * vz) * k,
            vx + (vy * vz) * k,
            1 - (vx * vx + vy * vy) * k,
            0,
            0,
            0
        );
    }
}
