/*
 * Defines the three kinds of material rule and how each becomes an Evaluator. CODEC chooses the
 * record type from the "type" string. resolve is called once per context: it resolves conditions
 * and block pickers, registers the reach it needs, and returns a closure. The closure is then
 * called per sample and returns a block, or null when the rule does not apply there.
 */
package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A material rule: {@code when} it applies and which blocks it places.
 *
 * <ul>
 *   <li>{@code blocks} — blocks gated only by {@code when}.
 *   <li>{@code surface} — a band of {@code thickness} inward from the
 *       surface, starting at {@code min_depth}.
 *   <li>{@code height_bands} — bands along one field (default
 *       {@code offset_y}), boundaries jittered by optional noise.
 * </ul>
 */
public sealed interface SdfRule
        permits SdfRule.Blocks, SdfRule.Surface, SdfRule.HeightBands {

    /**
     * "inner" passes validation and falls to the default branch, so it decodes as Blocks. Because
     * Blocks encodes as "blocks", an "inner" rule re-encodes as "blocks".
     */
    Codec<SdfRule> CODEC = Codec.STRING.validate(t -> switch (t) {
        case "surface", "height_bands", "blocks", "inner" -> DataResult.success(t);
        default -> DataResult.error(() -> "Unknown rule type '" + t + "' (surface, height_bands, blocks, inner)");
    }).<SdfRule>dispatchMap("type", r -> switch (r) {
        case Surface s -> "surface";
        case HeightBands h -> "height_bands";
        case Blocks b -> "blocks";
    }, t -> switch (t) {
        case "surface" -> Surface.MAP;
        case "height_bands" -> HeightBands.MAP;
        default -> Blocks.MAP;
    }).codec();

    @FunctionalInterface
    interface Evaluator {
        /**
         * A null result means this rule places nothing for the sample.
         */
        @Nullable BlockState pick(MaterialSample sample);
    }

    Evaluator resolve(MaterialResolveContext ctx);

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
            var conds = SdfCondition.resolveAll(when, ctx);
            var picker = blocks.resolve(ctx.sub("blocks"));
            // Conditions and picker are resolved outside the lambda, so each call only tests and
            // picks.
            return s -> SdfCondition.all(conds, s) ? picker.pick(s) : null;
        }
    }

    record Surface(
            List<SdfCondition> when,
            double thickness,
            double minDepth,
            SdfBlocks blocks
    ) implements SdfRule {
        static final MapCodec<Surface> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfCondition.LIST.optionalFieldOf("when", List.of()).forGetter(Surface::when),
                Codec.doubleRange(0, 1000).fieldOf("thickness").forGetter(Surface::thickness),
                Codec.doubleRange(0, 1000).optionalFieldOf("min_depth", 0.0).forGetter(Surface::minDepth),
                SdfBlocks.CODEC.fieldOf("blocks").forGetter(Surface::blocks)
        ).apply(i, Surface::new));

        @Override
        public Evaluator resolve(MaterialResolveContext ctx) {
            var conds = SdfCondition.resolveAll(when, ctx);
            var picker = blocks.resolve(ctx.sub("blocks"));
            // Copied into locals so that the lambda captures plain doubles.
            double max = thickness;
            double min = minDepth;
            // The band must lie within the backend's reach.
            ctx.needReach(thickness);
            return s -> {
                // Depth is the negated distance, clamped at 0. For example, thickness 3 and
                // min_depth 1 keep sdf -2.5 (depth 2.5) but reject sdf -3 (depth 3, upper bound
                // exclusive) and sdf 0.4 (depth 0). With min_depth 0, samples at or outside the
                // surface also get depth 0 and pass the band test.
                double depth = Math.max(0.0, -s.sdf);
                if (!(depth >= min && depth < max) || !SdfCondition.all(conds, s)) return null;
                return picker.pick(s);
            };
        }
    }

    record HeightBands(
            List<SdfCondition> when,
            String field,
            Optional<MaterialNoise> jitter,
            List<Band> bands
    ) implements SdfRule {
        static final MapCodec<HeightBands> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                SdfCondition.LIST.optionalFieldOf("when", List.of()).forGetter(HeightBands::when),
                Codec.STRING.optionalFieldOf("field", "offset_y").forGetter(HeightBands::field),
                MaterialNoise.CODEC.optionalFieldOf("jitter").forGetter(HeightBands::jitter),
                Band.CODEC.listOf().fieldOf("bands").forGetter(HeightBands::bands)
        ).apply(i, HeightBands::new));

        @Override
        public Evaluator resolve(MaterialResolveContext ctx) {
            // These checks run at resolve time, not at decode time, so a bad field name or an
            // empty band list decodes fine and throws here.
            if (bands.isEmpty()) throw new IllegalArgumentException("height_bands needs bands");
            if (!MaterialFields.exists(field))
                throw new IllegalArgumentException("Unknown material field '" + field + "'");
            var conds = SdfCondition.resolveAll(when, ctx);
            var f = ctx.field(field);
            int n = bands.size();
            double[] until = new double[n];
            SdfBlocks.Picker[] pickers = new SdfBlocks.Picker[n];
            for (int i = 0; i < n; i++) {
                // A band without until becomes an open catch-all. Each band gets its own indexed
                // sub-context.
                until[i] = bands.get(i).until().orElse(Double.POSITIVE_INFINITY);
                pickers[i] = bands.get(i).blocks().resolve(ctx.sub("band").sub(i));
                // A distance field's band must sit inside the reach.
                if (f.isDistance() && Double.isFinite(until[i])) {
                    ctx.needReach(f, Math.abs(until[i]));
                }
            }
            var noise = jitter.map(j -> j.source(ctx.sub("jitter")));
            // With no jitter the amplitude is 0 and the noise branch below is skipped.
            double amp = jitter.map(MaterialNoise::amplitude).orElse(0.0);
            return s -> {
                if (!SdfCondition.all(conds, s)) return null;
                double v = f.value(s);
                if (noise.isPresent()) {
                    // Jitter the field value by noise sampled at the block center.
                    v += amp * noise.get().sample(s.x + 0.5, s.y + 0.5, s.z + 0.5);
                }
                // Bands are tested in list order and the first one with v < until wins, so their
                // order matters more than whether they are sorted. With bands until 10, until 20,
                // open: v 15 picks the second and v 25 the third. Without an open last band,
                // values at or above every bound return null.
                for (int b = 0; b < n; b++) {
                    if (v < until[b]) return pickers[b].pick(s);
                }
                return null;
            };
        }
    }

    record Band(Optional<Double> until, SdfBlocks blocks) {
        /**
         * A missing until decodes as an empty Optional, which resolve treats as positive infinity.
         */
        static final Codec<Band> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.optionalFieldOf("until").forGetter(Band::until),
                SdfBlocks.CODEC.fieldOf("blocks").forGetter(Band::blocks)
        ).apply(i, Band::new));
    }
}
