package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.NoiseSource;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One rule of a material: which blocks go where. Rule types are {@code blocks},
 * {@code surface} and {@code height_bands}; {@code inner} is accepted and read as
 * {@code blocks}.
 */
public sealed interface SdfRule {

    /** Picks the block state for one sample, or null to let later rules try. */
    @FunctionalInterface
    interface Evaluator {
        @Nullable
        BlockState pick(MaterialSample sample);
    }

    /**
     * The type string is checked before dispatch, so an unknown type reports the list of valid
     * names instead of falling into the default branch below.
     */
    Codec<SdfRule> CODEC = Codec.STRING.validate(t -> switch (t) {
                case "blocks", "surface", "height_bands", "inner" -> DataResult.success(t);
                default -> DataResult.error(() -> "Unknown rule type '" + t
                        + "' (surface, height_bands, blocks, inner)");
            })
            .dispatchMap("type", r -> switch (r) {
                // Encoding always writes "blocks", so a rule read as "inner" is written back as
                // "blocks".
                case Blocks ignored -> "blocks";
                case Surface ignored -> "surface";
                case HeightBands ignored -> "height_bands";
            }, t -> switch (t) {
                case "surface" -> Surface.MAP;
                case "height_bands" -> HeightBands.MAP;
                // Besides "blocks", this default also catches "inner", the only other name the
                // check above lets through.
                default -> Blocks.MAP;
            }).codec();

    Evaluator resolve(MaterialResolveContext ctx);

    /**
     * Bands along a material field: {@code field} defaults to {@code offset_y}, with an optional
     * {@code jitter} noise scaled by its amplitude. A sample takes the first band whose
     * {@code until} lies above its value; a band without {@code until} is open-ended.
     * <p>
     * Keys: {@code when}, {@code field} (any material field, default {@code "offset_y"}),
     * {@code jitter?} (+{@code amplitude}), {@code bands} (entries {@code until} (optional) +
     * {@code blocks}).
     */
    record HeightBands(
            List<SdfCondition> when, String field, Optional<MaterialNoise> jitter, List<Band> bands
    ) implements SdfRule {

        static final MapCodec<HeightBands> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfCondition.LIST.optionalFieldOf("when", List.of()).forGetter(HeightBands::when),
                Codec.STRING.optionalFieldOf("field", "offset_y").forGetter(HeightBands::field),
                MaterialNoise.CODEC.optionalFieldOf("jitter").forGetter(HeightBands::jitter),
                Band.CODEC.listOf().fieldOf("bands").forGetter(HeightBands::bands)
        ).apply(i, HeightBands::new));

        @Override
        public Evaluator resolve(MaterialResolveContext ctx) {
            // These IllegalArgumentExceptions become decode errors through the trial resolve in
            // SdfMaterial's codec.
            if (bands.isEmpty()) throw new IllegalArgumentException("height_bands needs bands");
            if (!MaterialFields.exists(field)) throw new IllegalArgumentException("Unknown material field '"
                    + field + "'");
            var when = SdfCondition.resolveAll(this.when, ctx);
            var f = ctx.field(field);
            int n = bands.size();
            double[] until = new double[n];
            SdfBlocks.Picker[] pickers = new SdfBlocks.Picker[n];
            for (int i = 0; i < n; i++) {
                // A band without until gets +infinity and catches every value. Any band after it
                // is never reached.
                until[i] = bands.get(i).until().orElse(Double.POSITIVE_INFINITY);
                pickers[i] = bands.get(i).blocks().resolve(ctx.sub("band").sub(i));
                // Only distance fields with a finite bound request reach. An until of -3 requests
                // a reach of 3.
                if (f.isDistance() && Double.isFinite(until[i])) ctx.needReach(f, Math.abs(until[i]));
            }
            var noise = jitter.map(j -> j.source(ctx.sub("jitter")));
            double amplitude = jitter.map(MaterialNoise::amplitude).orElse(0.0);
            return s -> {
                if (!SdfCondition.all(when, s)) return null;
                double v = f.value(s);
                // Jitter shifts the value before the band search. With amplitude 2 and a noise
                // value of 0.5, v rises by 1.
                if (noise.isPresent()) v += amplitude * noise.get().sample(s.x + 0.5, s.y + 0.5, s.z + 0.5);
                // A sample goes to the first band whose until is strictly greater than v. A value
                // equal to a bound falls into the next band.
                for (int b = 0; b < n; b++) {
                    if (v < until[b]) return pickers[b].pick(s);
                }
                // A null lets later rules of the material try. This happens when every band is
                // bounded and v lies above the last bound.
                return null;
            };
        }
    }

    record Band(Optional<Double> until, SdfBlocks blocks) {
        static final Codec<Band> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.optionalFieldOf("until").forGetter(Band::until),
                SdfBlocks.CODEC.fieldOf("blocks").forGetter(Band::blocks)
        ).apply(i, Band::new));
    }

    /**
     * Blocks at a depth below the shape's surface, from {@code min_depth} up to (excluding)
     * {@code thickness}.
     * <p>
     * Keys: {@code when}, {@code thickness} (0..1000), {@code min_depth} (0..1000, default 0),
     * {@code blocks}.
     */
    record Surface(List<SdfCondition> when, double thickness, double minDepth,
                   SdfBlocks blocks) implements SdfRule {

        static final MapCodec<Surface> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfCondition.LIST.optionalFieldOf("when", List.of()).forGetter(Surface::when),
                Codec.doubleRange(0, 1000).fieldOf("thickness").forGetter(Surface::thickness),
                Codec.doubleRange(0, 1000).optionalFieldOf("min_depth", 0.0).forGetter(Surface::minDepth),
                SdfBlocks.CODEC.fieldOf("blocks").forGetter(Surface::blocks)
        ).apply(i, Surface::new));

        @Override
        public Evaluator resolve(MaterialResolveContext ctx) {
            var when = SdfCondition.resolveAll(this.when, ctx);
            var blocks = this.blocks.resolve(ctx.sub("blocks"));
            double max = thickness;
            double min = minDepth;
            // The reach asked for is the full thickness, whatever min_depth is.
            ctx.needReach(thickness);
            return s -> {
                // Outside or on the surface (sdf >= 0), depth clamps to 0. With the default
                // min_depth 0 those samples match too. With sdf -2.5, depth is 2.5, which fits
                // thickness 3 and min_depth 1.
                double depth = Math.max(0, -s.sdf);
                // The upper bound is exclusive, so a thickness of 0 matches nothing.
                if (!(depth >= min && depth < max)) return null;
                // Conditions are checked only after the depth range has passed.
                return SdfCondition.all(when, s) ? blocks.pick(s) : null;
            };
        }
    }

    /**
     * Blocks wherever the conditions hold.
     * <p>
     * Keys: {@code when} (gates the whole rule), {@code blocks}.
     */
    record Blocks(
            List<SdfCondition> when,
            SdfBlocks blocks
    ) implements SdfRule {
        static final MapCodec<Blocks> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfCondition.LIST.optionalFieldOf("when", List.of()).forGetter(Blocks::when),
                SdfBlocks.CODEC.fieldOf("blocks").forGetter(Blocks::blocks)
        ).apply(i, Blocks::new));

        @Override
        public Evaluator resolve(MaterialResolveContext ctx) {
            var when = SdfCondition.resolveAll(this.when, ctx);
            var blocks = this.blocks.resolve(ctx.sub("blocks"));
            return s -> SdfCondition.all(when, s) ? blocks.pick(s) : null;
        }
    }

}
