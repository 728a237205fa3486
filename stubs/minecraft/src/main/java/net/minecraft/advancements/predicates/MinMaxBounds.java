// Stand-in for Minecraft (not served from Maven Central): number ranges in advancement predicates.
package net.minecraft.advancements.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

public interface MinMaxBounds {
    /** An int range, either end open; written as a number (exact) or {"min": a, "max": b}. */
    record Ints(Optional<Integer> min, Optional<Integer> max) implements MinMaxBounds {
        public static final Ints ANY = new Ints(Optional.empty(), Optional.empty());
        private static final Codec<Ints> RANGE = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("min").forGetter(Ints::min),
                Codec.INT.optionalFieldOf("max").forGetter(Ints::max)
        ).apply(i, Ints::new));
        public static final Codec<Ints> CODEC = Codec.either(Codec.INT, RANGE).xmap(
                e -> e.map(Ints::exactly, r -> r),
                r -> r.min.isPresent() && r.min.equals(r.max) ? com.mojang.datafixers.util.Either.left(r.min.get())
                        : com.mojang.datafixers.util.Either.right(r));

        public static Ints exactly(int value) {
            return new Ints(Optional.of(value), Optional.of(value));
        }

        public boolean matches(int value) {
            return min.map(m -> value >= m).orElse(true) && max.map(m -> value <= m).orElse(true);
        }
    }
}
