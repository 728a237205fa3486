package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

import org.jetbrains.annotations.Nullable;

/// A check that the terrain around a position fits a structure.
///
/// `type`-tagged: `gap` checks two terrains against each other, `flat` just
/// one; further types are added with [#register].
public interface SdfFit {
    /// The codec type.
    String type();

    /// The codec (see [#CODEC]).
    MapCodec<? extends SdfFit> codec();

    /// The terrains this check reads.
    Set<String> terrains();

    /// Why the terrain does not fit - `null` when it does.
    @Nullable
    String test(Terrains terrains);

    /// The terrains a [#test] reads, by name, and the position it looks at.
    interface Terrains {
        /// The terrain named `name`, or `null` when there is none.
        @Nullable
        IntBinaryOperator terrain(String name);

        /// The position the check is about.
        int x();

        int z();
    }

    /// `null` when every check passes, otherwise the first that does not,
    /// described for the report.
    @Nullable
    static String testAll(Iterable<SdfFit> checks, Terrains terrains) {
        // Checks run in order and stop at the first failure, so later checks are not evaluated.
        // The reason is prefixed with the failing check's type.
        for (SdfFit f : checks) {
            String why = f.test(terrains);
            if (why != null) return f.type() + ": " + why;
        }
        return null;
    }

    /// Register a `fit` type under `type`.
    static void register(String type, MapCodec<? extends SdfFit> codec) {
        // putIfAbsent makes the check and the insert one step. Registering any name again,
        // including the built-in gap and flat, throws.
        if (Types.TYPES.putIfAbsent(type, codec) != null)
            throw new IllegalArgumentException("fit type " + type + " is registered already");
    }

    /// The codec of SDF fits, `type`-tagged. New fit types are added with
    /// [#register].
    Codec<SdfFit> CODEC = Codec.STRING
            .partialDispatch(
                    "type",
                    f -> DataResult.success(f.type()),
                    t -> {
                        MapCodec<? extends SdfFit> c = Types.TYPES.get(t);
                        // The known types are listed in the map's iteration order, which is
                        // unspecified.
                        return c == null
                                ? DataResult.error(() -> "Unknown fit type '" + t + "' (" + String.join(", ", Types.TYPES.keySet()) + ")")
                                : DataResult.success(c);
                    });

    /// Bounds the height difference from `from` to `to` (by `min` and/or
    /// `max`) over a disc of `radius` around the position.
    record Gap(
            String from,
            String to,
            Optional<Integer> min,
            Optional<Integer> max,
            int radius
    ) implements SdfFit {
        /**
         * At least one bound is required, and min may not exceed max. A radius of 0, the default,
         * tests only the origin column.
         */
        public static final MapCodec<Gap> MAP = RecordCodecBuilder.<Gap>mapCodec(i -> i
                .group(SdfTerrains.REFERENCE.fieldOf("from").forGetter(Gap::from),
                        SdfTerrains.REFERENCE.fieldOf("to").forGetter(Gap::to),
                        Codec.intRange(-2048, 2048).optionalFieldOf("min").forGetter(Gap::min),
                        Codec.intRange(-2048, 2048).optionalFieldOf("max").forGetter(Gap::max),
                        Codec.intRange(0, 64).optionalFieldOf("radius", 0).forGetter(Gap::radius))
                .apply(i, Gap::new))
                .validate(g -> g.min.isEmpty() && g.max.isEmpty()
                        ? DataResult.error(() -> "fit gap: needs min or max")
                        : g.min.isPresent() && g.max.isPresent() && g.min.get() > g.max.get()
                        ? DataResult.error(() -> "fit gap: min (" + g.min.get() + ") is above max (" + g.max.get() + ")")
                        : DataResult.success(g));

        @Override
        public String type() {
            return "gap";
        }

        @Override
        public MapCodec<? extends SdfFit> codec() {
            return MAP;
        }

        @Override
        public Set<String> terrains() {
            return Set.of(from, to);
        }

        @Override
        @Nullable
        public String test(Terrains t) {
            IntBinaryOperator a = t.terrain(from);
            IntBinaryOperator b = t.terrain(to);
            // When both terrains are missing, from is the one named.
            if (a == null || b == null)
                return "no ground of '" + (a == null ? from : to) + "' near the origin";

            int a0 = a.applyAsInt(t.x(), t.z());
            int b0 = b.applyAsInt(t.x(), t.z());
            if (a0 == Integer.MIN_VALUE || b0 == Integer.MIN_VALUE)
                return "no ground of '" + (a0 == Integer.MIN_VALUE ? from : to) + "' in the origin column";

            // Starts with the origin column's gap; the disc is scanned only while the bounds hold.
            int[] range = {b0 - a0, b0 - a0};
            // An absent bound becomes the int extreme, which no gap can break.
            int least = min.orElse(Integer.MIN_VALUE);
            int most = max.orElse(Integer.MAX_VALUE);
            // If the origin column already breaks a bound, the disc is not scanned.
            if (range[0] >= least && range[1] <= most)
                SdfDerived.discWhile(t.x(), t.z(), radius, (x, z) -> {
                    int ha = a.applyAsInt(x, z);
                    int hb = b.applyAsInt(x, z);
                    // Columns missing either height are skipped without stopping the scan.
                    if (ha == Integer.MIN_VALUE || hb == Integer.MIN_VALUE) return true;
                    // The gap is to minus from: from at 60 and to at 72 give 12.
                    range[0] = Math.min(range[0], hb - ha);
                    range[1] = Math.max(range[1], hb - ha);
                    // Because the scan stops at the first break, the reported gap is the first
                    // out-of-bounds value met, not the disc's extreme.
                    return range[0] >= least && range[1] <= most;
                });
            // min is checked first, so only one reason is given.
            if (min.isPresent() && range[0] < min.get())
                return "the gap from '" + from + "' to '" + to + "' is " + range[0] + ", below " + min.get();
            if (max.isPresent() && range[1] > max.get())
                return "the gap from '" + from + "' to '" + to + "' is " + range[1] + ", above " + max.get();
            return null;
        }
    }

    /// How much the terrain's height may vary within `radius` of the position,
    /// at the most.
    record Flat(
            String terrain,
            int radius,
            int maxDifference
    ) implements SdfFit {
        /**
         * Unlike gap, radius and max_difference are required here, and radius is at least 1.
         */
        public static final MapCodec<Flat> MAP = RecordCodecBuilder.<Flat>mapCodec(i -> i
                .group(SdfTerrains.REFERENCE.optionalFieldOf("terrain", "terrain").forGetter(Flat::terrain),
                        Codec.intRange(1, 64).fieldOf("radius").forGetter(Flat::radius),
                        Codec.intRange(0, 256).fieldOf("max_difference").forGetter(Flat::maxDifference))
                .apply(i, Flat::new));

        @Override
        public String type() {
            return "flat";
        }

        @Override
        public MapCodec<? extends SdfFit> codec() {
            return MAP;
        }

        @Override
        public Set<String> terrains() {
            return Set.of(terrain);
        }

        @Override
        @Nullable
        public String test(Terrains t) {
            IntBinaryOperator h = t.terrain(terrain);
            if (h == null) return "no ground of '" + terrain + "' near the origin";

            int h0 = h.applyAsInt(t.x(), t.z());
            if (h0 == Integer.MIN_VALUE)
                return "no ground of '" + terrain + "' in the origin column";

            int[] range = {h0, h0};
            // The origin column is visited again as the disc's centre, which leaves the range
            // unchanged.
            SdfDerived.discWhile(t.x(), t.z(), radius, (x, z) -> {
                int v = h.applyAsInt(x, z);
                if (v == Integer.MIN_VALUE) return true;
                range[0] = Math.min(range[0], v);
                range[1] = Math.max(range[1], v);
                return range[1] - range[0] <= maxDifference;
            });

            int d = range[1] - range[0];
            // Heights from 62 to 67 differ by 5, which fails a max_difference of 4.
            return d > maxDifference
                    ? "the ground of '" + terrain + "' differs by " + d + " within " + radius + " blocks, more than " + maxDifference
                    : null;
        }
    }

    /// The fit types known to the codec.
    final class Types {
        private Types() {
        }

        /**
         * The map is concurrent, so register may run while the codec looks types up.
         */
        static final Map<String, MapCodec<? extends SdfFit>> TYPES = new ConcurrentHashMap<>();

        static {
            // The built-ins are present as soon as Types is first used, before any register call
            // can add to it.
            TYPES.put("gap", Gap.MAP);
            TYPES.put("flat", Flat.MAP);
        }
    }
}
