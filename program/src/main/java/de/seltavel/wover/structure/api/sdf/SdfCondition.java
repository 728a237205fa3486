package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * A condition on a {@link MaterialField} of a {@link MaterialSample}, used for example by the {@code when}
 * lists of block variants. At least one of `min`/`max` is required; the accepted range is
 * `[min, max)`, with a missing bound left open.
 * <p>
 * With set `dither` the bounds are blurred depending on the position, comparing against a threshold:
 * <ul>
 *   <li>{@code BAYER4}: 4×4 Bayer threshold matrix indexed by {@code x+y} and {@code z+y}</li>
 *   <li>{@code BAYER4_THIN}: like {@code BAYER4}, with {@code z+y/2} instead of {@code z+y}</li>
 *   <li>{@code HASH}: threshold from the position hash</li>
 * </ul>
 * Bayer thresholds sit at the cell centers ({@code (n + 0.5) / 16}). `width` sets the width of the
 * blurred zone in field units; {@code width=0} gives hard bounds.
 * <p>
 * Before evaluation the condition is bound to its field with {@link #resolve}, which also registers
 * the needed reach.
 */
public record SdfCondition(
        String field,
        Optional<Double> min,
        Optional<Double> max,
        Optional<SdfCondition.Dither> dither) {

    public record Dither(Dither.Kind kind, double width) {
        public static final Codec<Dither> CODEC = RecordCodecBuilder.create(i -> i.group(
                Kind.CODEC.fieldOf("type").forGetter(Dither::kind),
                Codec.doubleRange(0, 1000).optionalFieldOf("width", 1d).forGetter(Dither::width)
        ).apply(i, Dither::new));

        public enum Kind implements StringRepresentable {
            BAYER4("bayer4"),
            BAYER4_THIN("bayer4_thin"),
            HASH("hash");

            public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);
            private final String name;

            Kind(String name) {
                this.name = name;
            }

            @Override
            public String getSerializedName() {
                return name;
            }
        }
    }

    public static final Codec<SdfCondition> CODEC = RecordCodecBuilder.<SdfCondition>create(i -> i.group(
            Codec.STRING.fieldOf("field").forGetter(SdfCondition::field),
            Codec.DOUBLE.optionalFieldOf("min").forGetter(SdfCondition::min),
            Codec.DOUBLE.optionalFieldOf("max").forGetter(SdfCondition::max),
            Dither.CODEC.optionalFieldOf("dither").forGetter(SdfCondition::dither)
    ).apply(i, SdfCondition::new)).validate(c -> {
        // Unknown fields and missing bounds are rejected when decoding, so resolve never sees
        // them.
        if (!MaterialFields.exists(c.field)) {
            return DataResult.error(() -> "Unknown material field '" + c.field + "'");
        }
        if (c.min.isEmpty() && c.max.isEmpty()) {
            return DataResult.error(
                    () -> "A condition on '" + c.field + "' needs min or max");
        }
        return DataResult.success(c);
    });

    /** A single condition is also directly accepted instead of a list. */
    public static final Codec<List<SdfCondition>> LIST = Codec.withAlternative(
            CODEC.listOf(), CODEC, List::of);

    private static final int[][] BAYER4 = {
            {0, 8, 2, 10},
            {12, 4, 14, 6},
            {3, 11, 1, 9},
            {15, 7, 13, 5}
    };

    /**
     * A condition with bound {@link MaterialField}.
     */
    public static final class Resolved {
        private final MaterialField field;
        private final double min, max;
        private final boolean hasMin, hasMax;
        private final Dither.Kind kind;
        private final double width;
        private final long salt;

        private Resolved(SdfCondition c, MaterialResolveContext ctx) {
            this.salt = ctx.salt();
            this.field = ctx.field(c.field);
            this.hasMin = c.min.isPresent();
            this.hasMax = c.max.isPresent();
            // The 0 defaults take effect only when guarded by hasMin and hasMax.
            this.min = c.min.orElse(0d);
            this.max = c.max.orElse(0d);
            this.kind = c.dither.map(Dither::kind).orElse(null);
            this.width = c.dither.map(Dither::width).orElse(0d);
            if (field.isDistance()) {
                // The matching tolerance broadens the zone to both sides.
                ctx.needReach(field, (hasMin ? Math.abs(min) : 0) + width);
                ctx.needReach(field, (hasMax ? Math.abs(max) : 0) + width);
            }
        }

        public MaterialField field() {
            return field;
        }

        public boolean test(MaterialSample s) {
            double v = field.value(s);
            // Without dither or width, the range is the hard interval [min, max).
            if (kind == null || width <= 0) {
                return (!hasMin || v >= min) && (!hasMax || v < max);
            }
            double m = threshold(s);
            // At v = min this gives 0.5. With min = 10 and width = 2, v = 9 gives 0 and never
            // passes, and v = 11 gives 1 and always passes, because every threshold is below 1. So
            // the blurred zone is [min - width/2, min + width/2].
            if (hasMin && !(clamp((v - min) / width + 0.5) > m)) return false;
            return !hasMax || clamp((max - v) / width + 0.5) > m;
        }

        /**
         * Threshold of the ditherer at the position.
         */
        private double threshold(MaterialSample s) {
            // The salt makes the hash threshold differ between conditions at the same position.
            if (kind == Dither.Kind.HASH) return s.positionUnit(salt);
            if (kind == Dither.Kind.BAYER4_THIN) {
                // The `& 3` keeps indices in 0..3 for negative coordinates too. The `>> 1` rounds
                // negative y down.
                return (BAYER4[(s.x + s.y) & 3][(s.z + (s.y >> 1)) & 3] + 0.5) / 16.0;
            }
            // Thresholds run from 0.5/16 to 15.5/16, so they never reach 0 or 1.
            return (BAYER4[(s.x + s.y) & 3][(s.z + s.y) & 3] + 0.5) / 16.0;
        }

        private static double clamp(double v) {
            return v < 0 ? 0 : Math.min(v, 1);
        }
    }

    public Resolved resolve(MaterialResolveContext ctx) {
        return new Resolved(this, ctx);
    }

    public static Resolved[] resolveAll(List<SdfCondition> list, MaterialResolveContext ctx) {
        Resolved[] r = new Resolved[list.size()];
        // Each condition gets its own "when"/i sub-context.
        for (int i = 0; i < r.length; i++) r[i] = list.get(i).resolve(ctx.sub("when").sub(i));
        return r;
    }

    /** Do all conditions apply to the sample? */
    public static boolean all(Resolved[] conditions, MaterialSample s) {
        for (Resolved c : conditions) if (!c.test(s)) return false;
        return true;
    }
}
