/*
 * Describes one scattered decoration and turns it into a per-sample block chooser. CODEC reads it
 * from data, and FACES lets the face list be a single name or a list, with the "all" and "sides"
 * shorthands. resolve binds the decoration to a MaterialResolveContext once, producing a Resolved.
 * Resolved.pick is then called per sample and applies its gates in a fixed order (conditions,
 * noise threshold, density) before asking the block picker. on() and side() pass the raw settings
 * through, and hasFace answers from a precomputed flag array.
 */
package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.NoiseSource;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A scattered prop. Where it may go ({@code on}, {@code faces}), which side
 * of the surface it uses ({@code side}), the conditions, density and noise
 * that gate it, and the blocks it places.
 */
public record SdfDecoration(
        On on,
        List<Direction> faces,
        Side side,
        List<SdfCondition> when,
        double density,
        Optional<MaterialNoise> noise,
        double threshold,
        SdfBlocks blocks
) {
    public enum On implements StringRepresentable {
        FACES("faces"),
        FLUID_SURFACE("fluid_surface"),
        FLUID_TOP("fluid_top");

        public static final Codec<On> CODEC = StringRepresentable.fromEnum(On::values);
        private final String name;

        On(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    public enum Side implements StringRepresentable {
        OUTSIDE("outside"),
        INSIDE("inside"),
        BOTH("both");

        public static final Codec<Side> CODEC = StringRepresentable.fromEnum(Side::values);
        private final String name;

        Side(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    /**
     * A bare string is wrapped by List::of, so "up" and ["up"] decode alike. Encoding writes each
     * direction's own name, so shorthands come back expanded: "sides" re-encodes as
     * ["north","south","west","east"].
     */
    static final Codec<List<Direction>> FACES = Codec.withAlternative(
            Codec.STRING.listOf(), Codec.STRING,
            List::of
    ).comapFlatMap(SdfDecoration::expand, list -> list.stream().map(Direction::getName).toList());

    /**
     * The EnumSet drops duplicates and orders the result by Direction's enum order, not by input
     * order, so ["east","up","all"] yields all six directions once. The first unknown name fails
     * the whole list.
     */
    private static DataResult<List<Direction>> expand(List<String> names) {
        var out = EnumSet.noneOf(Direction.class);
        for (String n : names) {
            switch (n) {
                case "all" -> out.addAll(EnumSet.allOf(Direction.class));
                case "sides" -> {for (var d : Direction.Plane.HORIZONTAL) out.add(d);}
                case "up", "down", "north", "south", "west", "east" -> out.add(Direction.byName(n));
                default -> {
                    return DataResult.error(() -> "Unknown face '" + n + "' (up, down, north, south, west, east, sides, all)");
                }
            }
        }
        // Reached only by an empty input list, since every accepted name adds at least one
        // direction.
        if (out.isEmpty()) return DataResult.error(() -> "faces must name at least one face");
        return DataResult.success(new ArrayList<>(out));
    }

    /**
     * Only blocks is required. The defaults are: placed on faces, upward face only, outside side,
     * no conditions, full density, no noise and threshold 0. Density outside 0..1 or threshold
     * outside -1..1 fails decoding.
     */
    public static final Codec<SdfDecoration> CODEC = RecordCodecBuilder.create(i -> i.group(
            On.CODEC.optionalFieldOf("on", On.FACES).forGetter(SdfDecoration::on),
            FACES.optionalFieldOf("faces", List.of(Direction.UP)).forGetter(SdfDecoration::faces),
            Side.CODEC.optionalFieldOf("side", Side.OUTSIDE).forGetter(SdfDecoration::side),
            SdfCondition.LIST.optionalFieldOf("when", List.of()).forGetter(SdfDecoration::when),
            Codec.doubleRange(0, 1).optionalFieldOf("density", 1.0).forGetter(SdfDecoration::density),
            MaterialNoise.CODEC.optionalFieldOf("noise").forGetter(SdfDecoration::noise),
            Codec.doubleRange(-1, 1).optionalFieldOf("threshold", 0.0).forGetter(SdfDecoration::threshold),
            SdfBlocks.CODEC.fieldOf("blocks").forGetter(SdfDecoration::blocks)
    ).apply(i, SdfDecoration::new));

    public Resolved resolve(MaterialResolveContext ctx) {
        return new Resolved(this, ctx);
    }

    public static final class Resolved {
        private final SdfDecoration d;
        private final SdfCondition.Resolved[] when;
        private final SdfBlocks.Picker blocks;
        private final @Nullable NoiseSource noise;
        private final long salt;
        /** One flag per direction, indexed by its 3D data value. */
        private final boolean[] face = new boolean[6];

        /**
         * Resolution work is done once here so that pick only reads fields. The salt mixes the
         * context salt with a fixed constant, giving the density draw its own hash stream.
         */
        private Resolved(SdfDecoration d, MaterialResolveContext ctx) {
            this.d = d;
            this.when = SdfCondition.resolveAll(d.when, ctx);
            this.blocks = d.blocks.resolve(ctx.sub("blocks"));
            this.noise = d.noise.map(n -> n.source(ctx.sub("noise"))).orElse(null);
            this.salt = SdfHash.combine(ctx.salt(), 0x4445434F52L);
            // Fills the flags read by hasFace. A face not listed stays false.
            for (var f : d.faces) face[f.get3DDataValue()] = true;
        }

        public On on() {return d.on;}
        public Side side() {return d.side;}

        /** Whether this decoration may be placed on the given outward face. */
        public boolean hasFace(Direction outward) {
            return face[outward.get3DDataValue()];
        }

        /** The prop's block for this sample, or {@code null} for no prop here. */
        public @Nullable BlockState pick(MaterialSample s) {
            // Gates run cheapest-first and each one returns null on failure, so later gates and
            // the block pick run only for samples that passed the earlier ones.
            if (!SdfCondition.all(when, s)) return null;

            if (noise != null) {
                // Noise is sampled at the block centre. A value exactly equal to the threshold
                // passes, because only v < threshold rejects.
                double v = noise.sample(s.x + 0.5, s.y + 0.5, s.z + 0.5);
                if (v < d.threshold) return null;
            }

            // At density 1.0 the hash is never drawn. Otherwise a sample survives only when its
            // salted position value is below density, e.g. 0.25 keeps values under 0.25. The
            // negated comparison also rejects a NaN value.
            if (d.density < 1.0 && !(s.positionUnit(salt) < d.density)) return null;

            return blocks.pick(s);
        }
    }
}
