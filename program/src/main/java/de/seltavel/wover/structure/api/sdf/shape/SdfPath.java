package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * A path: one generator that lays the lines out and at least one use that
 * builds on them. The result is the group of everything the uses placed.
 * <br>
 * A grounded path (see {@link SdfPathGenerator#grounded()}) picks the
 * candidate all its build uses have room on and shortens it to that room.
 * It cannot be inside twist, bend or warp, and a shear or a rotation about
 * x or z above it is refused as well: the shapes above it may only move it,
 * turn it about y and scale it.
 * <br>
 * An open path follows the solid: its lines are mapped through the solid's
 * frame.
 */
public record SdfPath(
        Optional<String> name,
        SdfPathGenerator generator,
        List<SdfPathUse> use
) implements SdfNode {
    /**
     * An absent name is allowed, but an empty one is refused. It would otherwise publish anchors
     * named ".start" and ".end".
     */
    static final MapCodec<SdfPath> MAP = RecordCodecBuilder.<SdfPath>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("name").forGetter(SdfPath::name),
            SdfPathGenerator.CODEC.fieldOf("generator").forGetter(SdfPath::generator),
            SdfPathUse.CODEC.listOf().fieldOf("use").forGetter(SdfPath::use)
    ).apply(i, SdfPath::new)).validate(p -> p.use.isEmpty()
            ? DataResult.error(() -> "path: \"use\" needs at least one entry")
            : p.name.isPresent() && p.name.get().isEmpty()
            ? DataResult.error(() -> "path: \"name\" is empty")
            : DataResult.success(p));

    @Override
    public String type() {
        return "path";
    }

    /**
     * The context the generator resolves in, the context and the salt of
     * every use, and whether the uses renormalize.
     */
    record Contexts(ResolveContext generator, List<ResolveContext> uses, long[] salts, boolean renormalize) {
    }

    /**
     * Swaps the way the contexts of one path are made.
     */
    interface ContextPlan {
        Contexts of(SdfPath path, ResolveContext parent);
    }

    /**
     * This is per thread: while set, resolve takes the contexts from this plan instead of
     * contexts(c).
     */
    static final ThreadLocal<@Nullable ContextPlan> PLAN = new ThreadLocal<>();

    private static final String RUGGED = "path: the ground at the start is too rugged for the path in every direction";

    /**
     * Each use gets the context "use" then its index, and a salt that combines the "use" salt with
     * that index. Both depend on the use's position in the list, so reordering the uses changes
     * what each one resolves and rolls.
     */
    Contexts contexts(ResolveContext c) {
        List<ResolveContext> uses = new ArrayList<>(this.use.size());
        long[] salts = new long[this.use.size()];
        ResolveContext base = c.sub("use");
        long salt = c.salted("use");
        for (int i = 0; i < this.use.size(); i++) {
            uses.add(base.sub(i));
            salts[i] = SdfHash.combine(salt, i);
        }

        return new Contexts(c.sub("generator"), uses, salts, true);
    }

    @Override
    public BNode resolve(ResolveContext c) {
        ContextPlan plan = PLAN.get();
        return resolve(c, plan == null ? this.contexts(c) : plan.of(this, c));
    }

    BNode resolve(ResolveContext c, Contexts ctxs) {
        c.markRandom();

        // the uses split by kind: the build uses keep their order, place and
        // anchors come after them
        boolean hasChannel = false;
        List<SdfPathUse> builders = new ArrayList<>();
        List<Integer> builderIndex = new ArrayList<>();
        List<Integer> places = new ArrayList<>();
        List<Integer> anchorUses = new ArrayList<>();
        // Every use that is neither a placement nor an anchors use is a build use. builderIndex
        // keeps each one's original position so it still gets the context and salt of that
        // position.
        for (int i = 0; i < this.use.size(); i++) {
            SdfPathUse u = this.use.get(i);
            if (u instanceof SdfAttach) places.add(i);
            else if (u instanceof PathAnchors) anchorUses.add(i);
            else {
                builders.add(u);
                builderIndex.add(i);
            }
            if (u instanceof PathChannel) hasChannel = true;
        }

        PathGraph candidate = null;
        double scale = 1.0;
        boolean mirrored = false;

        // a grounded path: every build use limits how much of a candidate it
        // can use, the candidate is picked by that room and shortened to it
        PathContext base;
        PathGraph graph;
        PathGraph attachGraph;
        Attachments.Frame where;
        Affine wrap;
        if (this.generator.grounded()) {
            Affine frame = c.frame();
            if (frame == null)
                throw new IllegalArgumentException("path: a path that follows the ground cannot be inside twist, bend or warp");
            // An identity frame counts as no frame: the horizontal scale is 1, nothing is mirrored
            // and the result is not wrapped.
            boolean framed = !frame.isIdentity();
            if (framed && SdfNodes.tilted(frame))
                throw new IllegalArgumentException(
                        "path: a path that follows the ground cannot be tilted (a rotation about x or z, or a shear, above it):" +
                                " the shapes above it may only move it, turn it about y and scale it");
            scale = framed ? PathContext.horizontalScale(frame) : 1.0;
            // the vertical scale of the frame
            double sy = framed ? PathContext.cleanFactor(Math.abs(frame.m11())) : 1.0;
            // A negative determinant means the frame mirrors the path, and the path context is
            // told so.
            mirrored = framed && frame.determinant() < 0.0;

            base = new PathContext(c, ctxs.generator(), frame, true, scale, sy, mirrored,
                    this.generator.defaultT());
            List<PathGraph> candidates = this.generator.candidates(base);

            List<PathContext> pcs = new ArrayList<>();
            for (int i : builderIndex) {
                pcs.add(base.with(ctxs.uses().get(i)));
            }
            // pick pairs pcs.get(u) with builders.get(u), so pcs must be built in the same order
            // as builders. It throws SdfNoRoom with RUGGED when no candidate has room of at least
            // MIN_USABLE points.
            var picked = SdfPathUse.pick(pcs, candidates, builders, RUGGED);
            candidate = picked.graph();
            graph = candidate.shortened(picked.limit());

            // the result is wrapped in the frame when there is one
            attachGraph = graph;
            where = new Attachments.Frame(null, framed ? frame : null, true);
            wrap = framed ? frame : null;
        } else {
            // an open path follows the solid: the lines are mapped through
            // its frame, the attachments use the local lines
            base = new PathContext(c, ctxs.generator(), c.peekFrame(), false, 1.0, 1.0, false,
                    this.generator.defaultT());
            // Only the first candidate is used, and getFirst throws when the generator returns
            // none.
            PathGraph local = this.generator.candidates(base).getFirst();
            Affine frame = PathSolid.realizeFrame(c);
            // The built shapes use the mapped lines. The attachments keep the local lines because
            // where carries the frame.
            graph = frame == null ? local : local.mapped(frame);

            attachGraph = local;
            where = frame == null
                    ? Attachments.Frame.OWN
                    : new Attachments.Frame(frame, frame, true);
            wrap = frame;
        }

        // The candidate is null for an open path.
        SdfPathUse.PathOut out = new SdfPathUse.PathOut(candidate, ctxs.renormalize());
        for (int b = 0; b < builders.size(); b++) {
            // Builders share one PathOut in use order, and the first radius recorded for a line
            // wins. An earlier build use therefore sets the radius that anchors and placements
            // see.
            builders.get(b).build(base.with(ctxs.uses().get(builderIndex.get(b))), graph, out);
        }

        // report the ends of a channel's plan to a caller that collects them
        List<NamedAnchor[]> hook = CHANNEL_ENDS.get();
        // The hook's anchors use an empty name, so they are named ".start" and ".end". It is only
        // filled when a build use produced a channel plan.
        if (hook != null && out.plan != null) hook.add(ends(c, "", graph, true, out.plan));

        // a named path publishes its start and end as anchors
        if (this.name.isPresent()) {
            // The ends count as being in the frame of the structure when the result is wrapped or
            // the path is grounded. Only an open path without a solid frame shifts its ends by the
            // frame's translation.
            publishEnds(c, this.name.get(), graph, wrap != null || this.generator.grounded(), out.plan);
        }

        if (!places.isEmpty() || !anchorUses.isEmpty()) {
            // the radii the lines carry themselves, unless a use recorded one
            // for that line already
            for (int li = 0; li < attachGraph.lines().size(); li++) {
                double[] nr = attachGraph.lines().get(li).radius();
                // Lines' own radii only fill lines that no use recorded a radius for.
                if (nr != null) out.radius(li, nr);
            }
            // everything the anchors and placements choose from
            var source = new Attachments.Source(this.generator.type(), attachGraph,
                    attachGraph.select(null, -1), out.radius, this.generator.defaultT(),
                    this.generator.defaultGroup(), this.generator.groups(), this.generator.forks(),
                    scale, mirrored, out.channel, out.channelWater);

            // the anchors are published before the placements choose
            for (int i : anchorUses) {
                publishAnchors(c, (PathAnchors) this.use.get(i), ctxs.uses().get(i),
                        ctxs.salts()[i], "path: use " + i + " (anchors): ", source, where);
            }

            if (!places.isEmpty()) {
                // the placements choose together, in use order, then are placed
                List<Attachments.Entry> entries = new ArrayList<>();
                for (int i : places) {
                    entries.add(new Attachments.Entry((SdfAttach) this.use.get(i),
                            ctxs.uses().get(i), ctxs.salts()[i], "path: use " + i + " (place): "));
                }
                List<Attachments.Chosen> chosen = new ArrayList<>();
                Attachments.choose(c, entries, source, where, chosen);
                Attachments.place(c, "path: ", chosen, where, out.slots);
            }
        }

        // a single plain slot is returned as it is, anything else becomes a group
        BNode result = out.slots.size() == 1 && out.slots.getFirst().forward() == null && out.slots.getFirst().index() < 0
                ? out.slots.getFirst().child()
                : new BGroup(out.slots, 0.0);

        // shapes built in the frame are evaluated through its inverse
        return wrap == null ? result : new BTransform(c.inverseFrame(), result);
    }

    // collects the channel ends of every path resolved while it is set
    static final ThreadLocal<@Nullable List<NamedAnchor[]>> CHANNEL_ENDS = new ThreadLocal<>();

    private static void publishEnds(ResolveContext c, String name, PathGraph graph, boolean structure,
                                    PathChannel.@Nullable Plan plan) {
        // Each end is published as a list of one anchor under name.start and name.end.
        NamedAnchor[] ends = ends(c, name, graph, structure, plan);
        c.publish(name + ".start", List.of(ends[0]));
        c.publish(name + ".end", List.of(ends[1]));
    }

    /**
     * The start and end anchors: taken from the channel plan when there is
     * one (facing horizontally outward), otherwise from the first line,
     * shifted by the translation of the frame unless the ends already stand
     * in the frame of the structure.
     */
    private static NamedAnchor[] ends(ResolveContext c, String name,
                                      PathGraph graph, boolean structure,
                                      PathChannel.@Nullable Plan plan) {
        if (plan != null) {
            // A plan needs at least two points, since indices 1 and n - 1 are read. The start
            // faces back against the first step and the end faces along the last step. Both stay
            // horizontal.
            int n = plan.size() - 1;
            double[] s = unit(plan.x()[1] - plan.x()[0], plan.z()[1] - plan.z()[0]);
            double[] e = unit(plan.x()[n] - plan.x()[n - 1], plan.z()[n] - plan.z()[n - 1]);
            return new NamedAnchor[]{
                    new NamedAnchor(name + ".start", plan.x()[0], plan.level()[0], plan.z()[0], -s[0], 0.0, -s[1]),
                    new NamedAnchor(name + ".end", plan.x()[n], plan.level()[n], plan.z()[n], e[0], 0.0, e[1]),
            };
        }

        PathGraph.Line l = graph.lines().getFirst();
        int n = l.size() - 1;

        // ends not yet in the frame of the structure are moved by its translation
        double tx = 0.0, ty = 0.0, tz = 0.0;
        // Only the translation is added here, not the rotation or scale of the frame.
        if (!structure) {
            Affine f = c.frame();
            if (f == null) {
                throw new IllegalArgumentException("path: the named path '" +
                        name + "' publishes its ends in the frame of the structure and cannot be inside twist, bend or warp");
            }
            tx = f.tx();
            ty = f.ty();
            tz = f.tz();
        }

        double[] s = Anchor.tangent(l, 0);
        double[] e = Anchor.tangent(l, n);
        return new NamedAnchor[]{
                new NamedAnchor(name + ".start",
                        l.x()[0] + tx, l.y()[0] + ty, l.z()[0] + tz, -s[0], -s[1], -s[2]),
                new NamedAnchor(name + ".end",
                        l.x()[n] + tx, l.y()[n] + ty, l.z()[n] + tz, e[0], e[1], e[2]),
        };
    }

    private static double[] unit(double dx, double dz) {
        double l = Math.sqrt(dx * dx + dz * dz);
        // A zero-length step faces +x.
        return l == 0.0 ? new double[]{1.0, 0.0} : new double[]{dx / l, dz / l};
    }

    private static void publishAnchors(ResolveContext c, PathAnchors use, ResolveContext ec, long saltE, String err,
                                       Attachments.Source source, Attachments.Frame where) {
        // the anchors are chosen like a placement and thinned by the use;
        // as jigsaw connectors without "max" there may be at most 256 of them
        List<Attachments.Chosen> chosen = new ArrayList<>();
        Attachments.choose(c, List.of(new Attachments.Entry(use.selection(), ec, saltE, err)),
                source, where, chosen);
        List<Attachments.Chosen> kept = use.limit(chosen, saltE);
        // The 256 cap only applies when a jigsaw is set and "max" is absent.
        if (use.jigsaw().isPresent() && use.max().isEmpty() && kept.size() > 256) {
            throw new IllegalArgumentException(err + kept.size()
                    + " anchors would be jigsaw connectors, more than 256: set \"max\" (1 to 256)"
                    + " or thin them out with spacing, chance or the filters");
        }

        // published in the frame of the structure: slots that are not yet in
        // it are moved by the translation of the frame
        double tx = 0.0, ty = 0.0, tz = 0.0;
        if (!where.slotIsStructure()) {
            Affine f = c.frame();
            if (f == null) {
                throw new IllegalArgumentException(err +
                        "anchors are published in the frame of the structure and cannot be inside twist, bend or warp");
            }
            tx = f.tx();
            ty = f.ty();
            tz = f.tz();
        }

        // the facing: the jigsaw's when it has one, otherwise to the side
        // when "side" is positive, else along the travel direction
        PathAnchors.Facing facing = use.jigsaw().flatMap(PathAnchors.Jigsaw::facing)
                .orElseGet(() -> use.side().resolveConstant(ec.sub("side")) > 0.0
                        ? PathAnchors.Facing.SIDE
                        : PathAnchors.Facing.ALONG);
        List<NamedAnchor> out = new ArrayList<>(kept.size());
        for (Attachments.Chosen ch : kept) {
            double[] q = ch.pos();
            double[] d = switch (facing) {
                case UP -> new double[]{0.0, 1.0, 0.0};
                case DOWN -> new double[]{0.0, -1.0, 0.0};
                case SIDE -> horizontal(ch.side(), 1.0);
                case ALONG -> horizontal(ch.tangent(), 1.0);
                case BACK -> horizontal(ch.tangent(), -1.0);
            };
            out.add(new NamedAnchor(use.name(), q[0] + tx, q[1] + ty, q[2] + tz, d[0], d[1], d[2]));
        }

        c.publish(use.name(), out);
        use.jigsaw().ifPresent(j -> c.publishJigsaw(use.name(), j));
    }

    private static double[] horizontal(double[] v, double sign) {
        double h = Math.hypot(v[0], v[2]);
        // The negated test also catches NaN. A vertical or zero vector falls back to the x axis
        // times sign. Example: v = (3, 5, 4) gives h = 5, so the result is (0.6, 0, 0.8).
        if (!(h > 1.0e-9)) return new double[]{sign, 0.0, 0.0};
        return new double[]{sign * v[0] / h, 0.0, sign * v[2] / h};
    }
}
