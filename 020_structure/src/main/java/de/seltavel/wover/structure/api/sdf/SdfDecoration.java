/*
 * Decodes one decoration from data, expanding face names into directions. It then binds the
 * decoration to a MaterialResolveContext and filters each block sample through condition, noise
 * and density gates before picking a block state. `resolve` builds a `Resolved` that precomputes
 * the conditions, the block picker, the optional noise source, a salt and a six-slot face table.
 * `Resolved.pick` applies the gates in that order and returns null as soon as one fails, so only
 * samples passing all three reach the block picker.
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
 * A coat of blocks applied face by face, or on a fluid's surface or top ({@code on}).
 * {@code density} is deterministic per block, {@code threshold}/{@code noise} select regions.
 * <p>
 * Keys: {@code on} (mode, default {@code "faces"}), {@code faces} (a name or a list of
 * {@code up/down/north/south/west/east/sides/all}, default {@code ["up"]}), {@code side}
 * ({@code outside} (default), {@code inside}, {@code both}), {@code when},
 * {@code density} (0..1, default 1), {@code noise} + {@code threshold} (-1..1, default 0; blocks
 * only where the noise is not below it), {@code blocks}.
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
        OUTSIDE("outside"), INSIDE("inside"), BOTH("both");

        public static final Codec<Side> CODEC = StringRepresentable.fromEnum(Side::values);
        private final String name;

        Side(String name) {this.name = name;}

        @Override
        public String getSerializedName() {return name;}
    }

    /**
     * Accepts either a list of strings or one string wrapped by List::of. Encoding always writes a
     * list of single direction names, so "sides" comes back as four names.
     */
    static final Codec<List<Direction>> FACES = Codec.withAlternative(
            Codec.STRING.listOf(), Codec.STRING, List::of
    ).comapFlatMap(SdfDecoration::expand, l -> l.stream().map(Direction::getName).toList());

    /**
     * Builds the union of all named faces; the EnumSet drops duplicates, so ["up", "all"] yields
     * all six. The first unknown name fails the whole decode, and the returned list follows
     * Direction enum order rather than input order.
     */
    private static DataResult<List<Direction>> expand(List<String> names) {
        EnumSet<Direction> set = EnumSet.noneOf(Direction.class);
        for (String n : names) {
            switch (n) {
                case "sides" -> {
                    for (Direction d : Direction.Plane.HORIZONTAL) {set.add(d);}
                }
                case "all" -> set.addAll(EnumSet.allOf(Direction.class));
                case "up", "down", "north", "south", "west", "east" -> set.add(Direction.byName(n));
                default -> {
                    return DataResult.error(() -> "Unknown face '" + n
                            + "' (up, down, north, south, west, east, sides, all)");
                }
            }
        }
        // Only reachable for an empty list such as "faces": [], since every accepted name adds at
        // least one direction.
        if (set.isEmpty()) return DataResult.error(() -> "faces must name at least one face");
        return DataResult.success(new ArrayList<>(set));
    }

    /**
     * Every key except blocks is optional; density outside 0..1 or threshold outside -1..1 fails
     * decoding instead of being clamped.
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

    /**
     * Builds a new Resolved on each call; its salt and noise depend on the given context.
     */
    public Resolved resolve(MaterialResolveContext ctx) {return new Resolved(this, ctx);}

    public static final class Resolved {
        private final SdfDecoration d;
        private final SdfCondition.Resolved[] when;
        private final SdfBlocks.Picker blocks;
        @Nullable
        private final NoiseSource noise;
        /**
         * The context salt mixed with a fixed constant and passed to positionUnit, so the density
         * roll is repeatable per block for the same context.
         */
        private final long salt;
        /**
         * Indexed by Direction.get3DDataValue (0..5) and filled in the constructor, so hasFace is
         * a single array read.
         */
        private final boolean[] faces = new boolean[6];

        private Resolved(SdfDecoration d, MaterialResolveContext ctx) {
            this.d = d;
            this.when = SdfCondition.resolveAll(d.when, ctx);
            this.blocks = d.blocks.resolve(ctx.sub("blocks"));
            // Null when no noise key is set, which makes pick skip the threshold test entirely.
            this.noise = d.noise.map(n -> n.source(ctx.sub("noise"))).orElse(null);
            this.salt = SdfHash.combine(ctx.salt(), 293219815250L);
            for (Direction f : d.faces) {faces[f.get3DDataValue()] = true;}
        }

        public On on() {return d.on;}
        public Side side() {return d.side;}
        public boolean hasFace(Direction outward) {return faces[outward.get3DDataValue()];}

        @Nullable
        public BlockState pick(MaterialSample s) {
            // Conditions are checked first, so a failing condition skips both the noise sample and
            // the density roll.
            if (!SdfCondition.all(when, s)) return null;
            // Samples at the block centre. With threshold 0, a noise value of -0.2 drops the
            // block, while exactly 0.0 keeps it because the test is strictly less-than.
            if (noise != null && noise.sample(s.x + 0.5, s.y + 0.5, s.z + 0.5) < d.threshold) return null;
            // Skipped entirely at density 1. Otherwise a block is kept only when its roll is below
            // density: at 0.25 a roll of 0.1 keeps it and 0.3 drops it. The negated form also
            // drops a NaN roll.
            if (d.density < 1.0 && !(s.positionUnit(salt) < d.density)) return null;
            return blocks.pick(s);
        }
    }
}
