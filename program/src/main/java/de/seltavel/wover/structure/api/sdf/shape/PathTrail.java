package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BRibbon;

import java.util.Optional;

/**
 * A path use that lays a ribbon of block columns on the ground along a grounded path: a surface layer of
 * <code>thickness</code> blocks, sunk by <code>sink</code> blocks, with an optional base layer below it and an optional
 * air role above it.
 * <p>
 * Roles: <code>surface</code> (the trail), <code>base</code> (the layer under it), <code>air</code> (the space above).
 */
public record PathTrail(
    Width width,
    NumberValue edgeNoise,
    int thickness,
    int sink,
    int base,
    Roles roles
) implements SdfPathUse {
    /**
     * The ranges are enforced when decoding, so resolved() does not check thickness, sink or base
     * again.
     */
    static final MapCodec<PathTrail> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
        Width.CODEC.fieldOf("width").forGetter(PathTrail::width),
        NumberValue.CODEC.optionalFieldOf("edge_noise", NumberValue.ZERO)
            .forGetter(PathTrail::edgeNoise),
        Codec.intRange(1, 8).optionalFieldOf("thickness", 1).forGetter(PathTrail::thickness),
        Codec.intRange(0, 8).optionalFieldOf("sink", 0).forGetter(PathTrail::sink),
        Codec.intRange(1, 8).optionalFieldOf("base", 1).forGetter(PathTrail::base),
        Roles.CODEC.optionalFieldOf("roles", Roles.DEFAULT).forGetter(PathTrail::roles)
    ).apply(i, PathTrail::new));

    @Override
    public String type() {
        return "trail";
    }

    /**
     * The trail tapers from <code>start</code> to <code>end</code> (defaults to the start) and varies along the line
     * with <code>noise</code> - the numbers are HALF widths, in blocks.
     */
    public record Width(NumberValue start, NumberValue end, NumberValue noise) {
        /**
         * end falls back to start. The getter always returns a value, so encoding writes end
         * explicitly.
         */
        static final Codec<Width> CODEC = RecordCodecBuilder.create(i -> i.group(
            NumberValue.CODEC.fieldOf("start").forGetter(Width::start),
            NumberValue.CODEC.optionalFieldOf("end").forGetter(w -> Optional.of(w.end)),
            NumberValue.CODEC.optionalFieldOf("noise", NumberValue.ZERO).forGetter(Width::noise)
        ).apply(i, (start, end, noise) -> new Width(start, end.orElse(start), noise)));
    }

    public record Roles(String surface, Optional<String> base, Optional<String> air) {
        /**
         * These values must match the codec defaults below.
         */
        static final Roles DEFAULT = new Roles("surface", Optional.empty(), Optional.empty());

        static final Codec<Roles> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("surface", "surface").forGetter(Roles::surface),
            Codec.STRING.optionalFieldOf("base").forGetter(Roles::base),
            Codec.STRING.optionalFieldOf("air").forGetter(Roles::air)
        ).apply(i, Roles::new));
    }

    /**
     * The resolved half widths and noise amounts with their noise salts, the horizontal scale and the layer sizes.
     */
    record Resolved(
        double w0,
        double w1,
        double noise,
        double edge,
        long saltW,
        long saltE,
        double sh,
        int thickness,
        int sink,
        int base
    ) {
    }

    Resolved resolved(PathContext pc) {
        ResolveContext c = pc.ctx();
        ResolveContext wc = c.sub("width");
        double w0 = width.start().resolveConstant(wc.sub("start"));
        double w1 = width.end().resolveConstant(wc.sub("end"));
        double n = width.noise().resolveConstant(wc.sub("noise"));
        double e = edgeNoise.resolveConstant(c.sub("edge_noise"));
        // The negated form also rejects NaN. The same holds for the noise check below.
        if (!(w0 >= 0.5 && w1 >= 0.5)) {
            throw new IllegalArgumentException("path: trail: the half width must be at least 0.5");
        }
        if (!(n >= 0 && e >= 0)) {
            throw new IllegalArgumentException("path: trail: width.noise and edge_noise must not be negative");
        }
        return new Resolved(w0, w1, n, e, c.salted("width"), c.salted("edge_noise"),
            pc.horizontalScale(), thickness, sink, base);
    }

    @Override
    public void build(PathContext pc, PathGraph g, PathOut out) {
        if (!g.grounded() || g.terrain() == null) {
            //the trail reads the ground height from the generator's terrain
            throw new IllegalArgumentException("path: trail: a trail needs a generator that follows the ground");
        }
        TerrainSampler ground = pc.node().terrain(g.terrain());
        if (ground == null) {
            throw new IllegalArgumentException("path: trail: the shape is resolved without terrain (it needs a wover:sdf structure)");
        }
        ResolveContext c = pc.node();
        // The order is surface, base, air, with -1 for an unset role. The layer indices {1, 0, 2}
        // in ribbon() rely on this order.
        int[] roleNumbers = new int[] {c.role(roles.surface()),
            roles.base().map(c::role).orElse(-1),
            roles.air().map(c::role).orElse(-1)};
        out.add(new BGroup.Slot(ribbon(g, ground, resolved(pc), roleNumbers), null, 0, -1));
    }

    /**
     * The ribbon: every block column within the (noisy) half width of the nearest line gets a column that ends at the
     * ground top, made of the base layer (if a base role is set), the surface layer and the sunk part above it.
     */
    static BRibbon ribbon(PathGraph g, TerrainSampler ground, Resolved r, int[] roleNumbers) {
        double sh = r.sh();
        // The box is padded by the widest half width plus both noise amounts, scaled, plus one
        // block. For example, w0 = 2, w1 = 1, noise 0.5, edge 0.5 and scale 1 give 4.
        double reach = (Math.max(r.w0(), r.w1()) + r.noise() + r.edge()) * sh + 1;
        double mnx = Double.POSITIVE_INFINITY;
        double mnz = Double.POSITIVE_INFINITY;
        double mxx = Double.NEGATIVE_INFINITY;
        double mxz = Double.NEGATIVE_INFINITY;
        for (PathGraph.Line l : g.lines()) {
            for (int k = 0; k < l.size(); k++) {
                mnx = Math.min(mnx, l.x()[k]);
                mxx = Math.max(mxx, l.x()[k]);
                mnz = Math.min(mnz, l.z()[k]);
                mxz = Math.max(mxz, l.z()[k]);
            }
        }
        int x0 = (int) Math.floor(mnx - reach);
        int z0 = (int) Math.floor(mnz - reach);
        int x1 = (int) Math.ceil(mxx + reach);
        int z1 = (int) Math.ceil(mxz + reach);
        // The bounds are inclusive, hence + 1 on each size.
        BRibbon.Builder b = new BRibbon.Builder(x0, z0, x1 - x0 + 1, z1 - z0 + 1);
        boolean base = roleNumbers[1] >= 0;
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                RibbonNoise.Near near = RibbonNoise.Near.of(g, x, z);
                // This skips the width and noise work for columns outside the padded reach.
                if (near.dist() > reach) {
                    continue;
                }
                PathGraph.Line l = g.lines().get(near.line());
                double total = l.total();
                // A zero-length line uses the start width.
                double t = total > 0 ? near.arc() / total : 0.0;
                double hw = r.w0() + (r.w1() - r.w0()) * t;
                if (r.noise() > 0) { //width noise along the line
                    // The noise is sampled at the unscaled arc, so the pattern along the line does
                    // not stretch with the scale.
                    hw += r.noise() * RibbonNoise.noise1(r.saltW(), near.arc() / sh * 0.13);
                }
                double rad = hw * sh;
                if (r.edge() > 0) { //edge noise over the columns
                    rad += r.edge() * sh * RibbonNoise.noise2(r.saltE(),
                        x * 0.55 / sh, z * 0.55 / sh);
                }
                // This keeps at least the columns within half a block of the line, however
                // negative the noise gets.
                rad = Math.max(0.5, rad);
                if (near.dist() > rad) {
                    continue;
                }
                double h = ground.height(x, z);
                if (Double.isNaN(h)) {
                    continue;
                }
                // This is the same top rule as the steepest walk: the block below the floored
                // height.
                int top = (int) Math.floor(h) - 1;
                int surfaceTop = top - r.sink();
                // The layer sizes always add up to top - y0 + 1. For example, top 63, sink 1,
                // thickness 2 and base 1 give y0 = 60: base at 60, surface at 61-62, air at 63.
                int y0 = surfaceTop - r.thickness() + 1 - (base ? r.base() : 0);
                //role indices and sizes per layer, bottom up: base, surface, air
                b.column(x, z, top, y0, new int[] {1, 0, 2},
                    new int[] {base ? r.base() : 0, r.thickness(), r.sink()}, t);
            }
        }
        return b.build(roleNumbers);
    }
}
