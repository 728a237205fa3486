package de.seltavel.wover.story.impl.trigger;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryDelay;
import de.seltavel.wover.story.api.StoryTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;

import org.jetbrains.annotations.ApiStatus;

/**
 * A {@link StoryTrigger} which wraps another trigger and adds a delay to it.
 * The delay is counted in game ticks (20 per second).
 * <p>
 * The nested {@code trigger} is required. Optionally {@code at} also waits
 * for a time of day.
 * <ul>
 *     <li><code>after</code> and <code>then</code> are non-negative tick amounts
 *     and default to zero.</li>
 *     <li><code>at</code> is either a time of day (a name or a day time from
 *     0 to 23999) or an object with a <code>time</code> and an optional
 *     <code>count</code>, which defaults to 1.</li>
 * </ul>
 */
@ApiStatus.Internal
public record DelayedTrigger(
        IntProvider after,
        StoryTrigger trigger,
        Optional<At> at,
        IntProvider then
) implements StoryTrigger {
    /** Day times of the morning, noon, evening and night periods. */
    public static final int MORNING = 0;
    public static final int NOON = 6000;
    public static final int EVENING = 12000;
    public static final int NIGHT = 18000;

    /**
     * Lazily resolved because the inner trigger codec can itself contain
     * this codec.
     */
    private static final Codec<StoryTrigger> INNER = Codec.lazyInitialized(
            () -> StoryTrigger.CODEC
    );

    public static final MapCodec<DelayedTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ticks("after").forGetter(DelayedTrigger::after),
            INNER.fieldOf("trigger").forGetter(DelayedTrigger::trigger),
            At.CODEC.optionalFieldOf("at").forGetter(DelayedTrigger::at),
            ticks("then").forGetter(DelayedTrigger::then)
    ).apply(i, DelayedTrigger::new));

    /**
     * No time of day and no trailing wait.
     */
    public DelayedTrigger(IntProvider after, StoryTrigger trigger) {
        this(after, trigger, Optional.empty(), ConstantInt.ZERO);
    }

    /**
     * An omitted field decodes as constant zero, and a constant zero is left out again on
     * encoding, so defaults round-trip without writing "after": 0.
     */
    private static MapCodec<IntProvider> ticks(String name) {
        return IntProviders.NON_NEGATIVE_CODEC
                .optionalFieldOf(name)
                .xmap(
                        o -> o.orElse(ConstantInt.ZERO),
                        p -> isZero(p) ? Optional.empty() : Optional.of(p)
                );
    }

    /**
     * Only a ConstantInt of 0 counts as zero; a range that can sample 0 is still written out.
     */
    private static boolean isZero(IntProvider p) {
        return p instanceof ConstantInt c && c.value() == 0;
    }

    /**
     * Turn a chain of delays into the steps to wait through. The chain is
     * walked from its last element to its first; tick waits that follow each
     * other are merged into one step, and every {@code at} becomes its own step.
     */
    public static List<StoryDelay.Step> roll(List<DelayedTrigger> delays, RandomSource random) {
        final List<StoryDelay.Step> steps = new ArrayList<>();
        // A long, so summing many large samples cannot overflow before clamping.
        long pendingTicks = 0;

        // Walked last to first. For [A(after 20, then 40), B(after 10, at noon)] this gives
        // ticks(10), at(noon), ticks(60).
        for (int i = delays.size() - 1; i >= 0; i--) {
            final DelayedTrigger d = delays.get(i);

            pendingTicks += d.after().sample(random);

            // Pending ticks are flushed before the time-of-day step so the waits keep their order;
            // zero waits never become steps.
            if (d.at().isPresent()) {
                if (pendingTicks > 0) steps.add(StoryDelay.Step.ticks(clampTicks(pendingTicks)));
                pendingTicks = 0;
                steps.add(StoryDelay.Step.at(
                        d.at().get().time(),
                        d.at().get().count()
                ));
            }

            pendingTicks += d.then().sample(random);
        }

        // Trailing waits are flushed here. With no positive ticks and no at, the list is empty.
        if (pendingTicks > 0) steps.add(StoryDelay.Step.ticks(clampTicks(pendingTicks)));

        return steps;
    }

    /**
     * Caps overlong sums, e.g. 3,000,000,000 becomes 2147483647.
     */
    private static int clampTicks(long ticks) {
        return (int) Math.min(ticks, Integer.MAX_VALUE);
    }

    @Override
    public MapCodec<DelayedTrigger> codec() {
        return CODEC;
    }

    /**
     * Which day time the trigger waits for, and how often that time has to
     * be reached. Written either as a plain time, which is a day time like
     * <code>11550</code> or one of {@code morning}, {@code noon},
     * {@code evening}, {@code night}, or as an object with a {@code time}
     * and a {@code count}.
     */
    public record At(int time, int count) {
        /**
         * Decoding tries a name first, then a number; "noon" and 6000 decode alike. Encoding
         * writes the four named times as names and all others as numbers.
         */
        public static final Codec<Integer> TIME_CODEC = Codec.either(
                Codec.STRING.comapFlatMap(
                        At::parseName,
                        t -> nameOf(t).orElseThrow()
                ),
                Codec.intRange(0, 23999)
        ).xmap(
                e -> e.map(t -> t, t -> t),
                At::encodeTime
        );

        private static Either<Integer, Integer> encodeTime(Integer time) {
            return nameOf(time).isPresent() ? Either.left(time) : Either.right(time);
        }

        private static final Codec<At> OBJECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                TIME_CODEC.fieldOf("time").forGetter(At::time),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(At::count)
        ).apply(i, At::new));

        /**
         * A count of 1 is written as a plain time, any other count as an object. An object with
         * count 1 decodes the same as a plain time.
         */
        public static final Codec<At> CODEC = Codec.either(TIME_CODEC, OBJECT_CODEC).xmap(
                e -> e.map(t -> new At(t, 1), a -> a),
                a -> a.count() == 1 ? Either.left(a.time()) : Either.right(a)
        );

        public static DataResult<Integer> parseName(String name) {
            // Names match case-insensitively. Locale.ROOT keeps the lowercasing independent of the
            // default locale.
            return switch (name.toLowerCase(Locale.ROOT)) {
                case "morning" -> DataResult.success(MORNING);
                case "noon" -> DataResult.success(NOON);
                case "evening" -> DataResult.success(EVENING);
                case "night" -> DataResult.success(NIGHT);
                default -> DataResult.error(() -> "Unknown time of day '" + name
                        + "': expected morning, noon, evening, night or a day time from 0 to 23999");
            };
        }

        /**
         * Inverse of parseName; only the four exact day times have names.
         */
        public static Optional<String> nameOf(int time) {
            return switch (time) {
                case MORNING -> Optional.of("morning");
                case NOON -> Optional.of("noon");
                case EVENING -> Optional.of("evening");
                case NIGHT -> Optional.of("night");
                default -> Optional.empty();
            };
        }
    }
}
