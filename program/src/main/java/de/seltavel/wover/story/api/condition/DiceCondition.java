/*
 * Loot condition that rolls dice in NdM notation and compares the total against a fixed target
 * with one of four comparisons. JSON goes through the private Raw record: the record codec reads
 * the roll string plus four optional comparison fields, and fromRaw builds a DiceCondition only
 * when exactly one of them is present. Encoding goes back through Raw.of, which fills only the
 * field of the stored op. Code builds conditions with roll(...) followed by a comparison method on
 * Roll. Besides the random test, chance computes the exact pass probability from the same dice, op
 * and target.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * One or more dice, compared against a target.
 * <p>
 * JSON is one of
 * <pre>{@code {"condition": "wover:dice", "roll": "1d20", "at_least": 15}
 * {"condition": "wover:dice", "roll": "2d6+1", "above": 9}}</pre>
 * <b>above</b> is &gt;, <b>at_least</b> is ≥, <b>below</b> is &lt;, <b>at_most</b> is ≤. Exactly one
 * comparison is given.
 */
public record DiceCondition(DiceCondition.Dice dice, DiceCondition.Op op, int target) implements LootItemCondition {
    /** The four ways to compare the Dice roll to the target. */
    public enum Op {
        ABOVE("above") {
            public boolean test(int result, int target) {
                return result > target;
            }
        },
        AT_LEAST("at_least") {
            public boolean test(int result, int target) {
                return result >= target;
            }
        },
        BELOW("below") {
            public boolean test(int result, int target) {
                return result < target;
            }
        },
        AT_MOST("at_most") {
            public boolean test(int result, int target) {
                return result <= target;
            }
        };

        private final String field;

        Op(String field) {
            this.field = field;
        }

        /** The JSON/field name. */
        public String field() {
            return field;
        }

        public abstract boolean test(int result, int target);
    }

    /** A dice roll: {@code count} dice with {@code sides} sides each, possibly with a bonus. */
    public record Dice(int count, int sides, int bonus) {
        /**
         * parse trims and lowercases first, and matches() needs the whole string to fit, so "
         * 2D6+1 " is accepted while "2d6 + 1" with inner spaces is rejected.
         */
        private static final Pattern NOTATION = Pattern.compile("(\\d+)d(\\d+)(?:([+-])(\\d+))?");

        /**
         * Decoding parses and may fail; encoding uses toString, which writes notation that parse
         * accepts for any Dice that parse produced.
         */
        public static final Codec<Dice> CODEC = Codec.STRING.comapFlatMap(Dice::parse, Dice::toString);

        public static Dice of(int count, int sides) {
            return new Dice(count, sides, 0);
        }

        /** Parses {@code "NdM"} with an optional {@code "+b"} or {@code "-b"} bonus. */
        public static DataResult<Dice> parse(String text) {
            Matcher m = NOTATION.matcher(text.trim().toLowerCase(Locale.ROOT));
            if (!m.matches()) {
                return DataResult.error(() -> "Not dice notation (like 1d20, 2d6+1): " + text);
            }

            try {
                int count = Integer.parseInt(m.group(1));
                int sides = Integer.parseInt(m.group(2));
                // The sign group decides the bonus sign: "2d6-3" gives -1 * 3 = -3, and with no
                // sign group the bonus is 0.
                int bonus = m.group(3) == null
                        ? 0
                        : ((m.group(3).equals("-") ? -1 : 1) * Integer.parseInt(m.group(4)));

                // Ranges are checked only after the numbers parse; a digit run too long for an int
                // throws NumberFormatException instead and is reported below.
                if (count < 1 || count > 100) {
                    return DataResult.error(() -> "Roll 1 to 100 dice: " + text);
                } else if (sides < 2 || sides > 1000) {
                    return DataResult.error(() -> "A die has 2 to 1000 sides: " + text);
                }

                return DataResult.success(new Dice(count, sides, bonus));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Number too large in dice notation: " + text);
            }
        }

        /** The lowest total this can roll. */
        public int min() {
            // Every die showing 1: for 2d6+1 that is 2 + 1 = 3.
            return count + bonus;
        }

        /** The highest total this can roll. */
        public int max() {
            // Every die showing its top face: for 2d6+1 that is 2 * 6 + 1 = 13.
            return count * sides + bonus;
        }

        /** Rolls the dice. */
        public int roll(RandomSource random) {
            int sum = bonus;
            // nextInt(sides) gives 0 to sides - 1, so adding 1 yields a face from 1 to sides.
            for (int i = 0; i < count; i++) sum += random.nextInt(sides) + 1;
            return sum;
        }

        /** Back to notation like {@code "2d6+1"}. */
        @Override
        public String toString() {
            // A negative bonus already carries its minus sign from String.valueOf and a zero bonus
            // is left out, so Dice.of(1, 20) prints "1d20".
            return count + "d" + sides + (bonus > 0 ? "+" + bonus : bonus < 0 ? String.valueOf(bonus) : "");
        }
    }

    /**
     * flatXmap lets decoding fail in fromRaw while encoding always succeeds through Raw.of.
     */
    public static final MapCodec<DiceCondition> MAP_CODEC = RecordCodecBuilder.<Raw>mapCodec(i -> i.group(
            Dice.CODEC.fieldOf("roll").forGetter(Raw::dice),
            Codec.INT.optionalFieldOf("above").forGetter(r -> r.get(Op.ABOVE)),
            Codec.INT.optionalFieldOf("at_least").forGetter(r -> r.get(Op.AT_LEAST)),
            Codec.INT.optionalFieldOf("below").forGetter(r -> r.get(Op.BELOW)),
            Codec.INT.optionalFieldOf("at_most").forGetter(r -> r.get(Op.AT_MOST))
    ).apply(i, Raw::new)).flatXmap(DiceCondition::fromRaw, c -> DataResult.success(Raw.of(c)));

    /**
     * Holds all four comparison fields at once so fromRaw can check how many of them are set.
     */
    private record Raw(
            Dice dice,
            Optional<Integer> above,
            Optional<Integer> atLeast,
            Optional<Integer> below,
            Optional<Integer> atMost
    ) {
        static Raw of(DiceCondition c) {
            return new Raw(c.dice,
                    c.op == Op.ABOVE ? Optional.of(c.target) : Optional.empty(),
                    c.op == Op.AT_LEAST ? Optional.of(c.target) : Optional.empty(),
                    c.op == Op.BELOW ? Optional.of(c.target) : Optional.empty(),
                    c.op == Op.AT_MOST ? Optional.of(c.target) : Optional.empty());
        }

        Optional<Integer> get(Op op) {
            return switch (op) {
                case ABOVE -> above;
                case AT_LEAST -> atLeast;
                case BELOW -> below;
                case AT_MOST -> atMost;
            };
        }
    }

    private static DataResult<DiceCondition> fromRaw(Raw raw) {
        DiceCondition found = null;
        // Walks the ops in declaration order; a second present field returns an error at once, so
        // no input with two comparisons decodes.
        for (Op op : Op.values()) {
            Optional<Integer> value = raw.get(op);
            if (value.isEmpty()) continue;
            if (found != null) {
                return DataResult.error(() -> "wover:dice takes exactly one of above, at_least, below, at_most");
            }

            found = new DiceCondition(raw.dice, op, value.get());
        }

        // No comparison field at all is also an error; there is no default op.
        if (found == null) {
            return DataResult.error(() -> "wover:dice needs one of above, at_least, below, at_most");
        }
        return DataResult.success(found);
    }

    public static Roll roll(int count, int sides) {
        return new Roll(Dice.of(count, sides));
    }

    public static Roll roll(Dice dice) {
        return new Roll(dice);
    }

    /** In-progress builder: {@code DiceCondition.roll(1, 20).atLeast(15)}. */
    public static final class Roll {
        private final Dice dice;

        private Roll(Dice dice) {
            this.dice = dice;
        }

        public LootItemCondition.Builder above(int target) {
            return () -> new DiceCondition(dice, Op.ABOVE, target);
        }

        public LootItemCondition.Builder atLeast(int target) {
            return () -> new DiceCondition(dice, Op.AT_LEAST, target);
        }

        public LootItemCondition.Builder below(int target) {
            return () -> new DiceCondition(dice, Op.BELOW, target);
        }

        public LootItemCondition.Builder atMost(int target) {
            return () -> new DiceCondition(dice, Op.AT_MOST, target);
        }
    }

    /**
     * The chance, from 0 to 1, that this condition passes.
     */
    public double chance() {
        // p[i] holds the probability that the dice rolled so far sum to their count plus i,
        // starting from one certain empty sum. Each die spreads every entry evenly over faces 1 to
        // sides, growing the array by sides - 1. For 2d6, p ends with 11 entries for sums 2 to 12,
        // and p[5] = 6/36 for a sum of 7.
        double[] p = new double[]{1.0};
        for (int d = 0; d < dice.count; d++) {
            double[] next = new double[p.length + dice.sides - 1];
            for (int i = 0; i < p.length; i++) {
                for (int face = 1; face <= dice.sides; face++) {
                    next[i + face - 1] += p[i] / dice.sides;
                }
            }
            p = next;
        }

        double pass = 0;
        for (int i = 0; i < p.length; i++) {
            // Index i stands for the dice sum count + i, and the bonus is added before comparing,
            // as in roll; for 1d20 at_least 15 the indexes 14 to 19 pass, giving 6 * 1/20 = 0.3.
            if (op.test(dice.count + i + dice.bonus, target)) pass += p[i];
        }
        return pass;
    }

    /** Rolls once and compares. */
    public boolean roll(RandomSource random) {
        return op.test(dice.roll(random), target);
    }

    @Override
    public MapCodec<DiceCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of();
    }

    @Override
    public boolean test(LootContext context) {
        // Uses the loot context's random source, so each evaluation rolls afresh.
        return roll(context.getRandom());
    }
}
