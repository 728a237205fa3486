package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes story durations.
 * <p>
 * A duration is always a whole number of server ticks. A plain integer means ticks;
 * as text, a span can be written as {@code 2d}, {@code 10m}, {@code 30s} or {@code 40t},
 * or any mix such as {@code 1d10m}. The unit letters:
 * <ul>
 *     <li>{@code t} ticks</li>
 *     <li>{@code s} seconds, 20 ticks</li>
 *     <li>{@code m} minutes, 1,200 ticks</li>
 *     <li>{@code d} days, 24,000 ticks (one in-game day)</li>
 * </ul>
 * <p>
 * {@link #CODEC} accepts only durations; {@link #CODEC_OR_ONCE} additionally accepts "once".
 */
public final class StoryDuration {
    /**
     * A minute is 1,200 ticks and a day is 24,000, so "1d10m" is 24,000 + 12,000 = 36,000 ticks.
     */
    public static final long SECOND = 20;
    public static final long MINUTE = 60 * SECOND;
    public static final long DAY = 24000;

    /**
     * The sentinel {@link #CODEC_OR_ONCE} uses for "once" instead of ticks.
     */
    public static final long ONCE = -1;

    /**
     * One part is a run of digits followed by a single unit letter. A sign or decimal point never
     * matches.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)([tsmd])");

    /**
     * `2400`, `"2d"`, `"1d10m"` and every mix of those parts. Always encodes as `Either.left`.
     */
    public static final Codec<Long> CODEC = Codec.either(Codec.LONG, Codec.STRING).flatXmap(
            either -> either.map(StoryDuration::checked, StoryDuration::parse),
            ticks -> checked(ticks).map(Either::left)
    );

    /**
     * {@link #CODEC}, plus the word {@code "once"}, which is {@link #ONCE}. On write
     * {@link #ONCE} yields the word.
     */
    public static final Codec<Long> CODEC_OR_ONCE = Codec.either(Codec.LONG, Codec.STRING).flatXmap(
            ticks -> ticks.map(
                    StoryDuration::checked,
                    text -> "once".equals(text.trim().toLowerCase(Locale.ROOT))
                            ? DataResult.success(ONCE)
                            : parse(text)),
            ticks -> ticks == ONCE
                    ? DataResult.success(com.mojang.datafixers.util.Either.<Long, String>right("once"))
                    : checked(ticks).map(Either::left)
    );


    private StoryDuration() {}

    /**
     * Negative counts are rejected. As a result ONCE (-1) cannot pass through CODEC, and a numeric
     * -1 is refused by CODEC_OR_ONCE too; only the word "once" yields it.
     */
    private static DataResult<Long> checked(long ticks) {
        return ticks < 0
                ? DataResult.error(() -> "A duration cannot be negative: " + ticks)
                : DataResult.success(ticks);
    }

    /**
     * Parses a plain tick count, or a sequence of number-and-unit parts such as `2d10m`
     * with nothing between the parts.
     */
    public static DataResult<Long> parse(String text) {
        // Lower-casing lets "2D" and "2d" parse alike.
        var t = text.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return DataResult.error(() -> "Empty duration");
        // A digits-only string counts as ticks, so "2400" is 2,400. A count beyond Long.MAX_VALUE
        // becomes an error instead of an exception.
        if (t.chars().allMatch(Character::isDigit)) {
            try {
                return DataResult.success(Long.parseLong(t));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Duration too large: " + text);
            }
        }
        long total = 0;
        int end = 0;
        var m = PART.matcher(t);
        try {
            while (m.find()) {
                // Each part must start exactly where the previous one ended. "2d 10m" fails at the
                // space, while "2d2d" is accepted as 48,000.
                if (m.start() != end)
                    return DataResult.error(() -> "Not a duration (like 2d, 10m, 30s, 40t): " + text);
                end = m.end();
                long n = Long.parseLong(m.group(1));
                long unit = switch (m.group(2).charAt(0)) {
                    case 't' -> 1L;
                    case 's' -> SECOND;
                    case 'm' -> MINUTE;
                    case 'd' -> DAY;
                    // Never reached, since the pattern allows only t, s, m and d.
                    default -> 1L;
                };
                // Exact arithmetic turns overflow from a huge count or sum into the "too large"
                // error rather than a wrapped value.
                total = Math.addExact(total, Math.multiplyExact(n, unit));
            }
        } catch (ArithmeticException | NumberFormatException e) {
            return DataResult.error(() -> "Duration too large: " + text);
        }
        // This rejects trailing text such as "10m5", and input where no part matched at all, such
        // as "2x", because end is still 0.
        if (end != t.length())
            return DataResult.error(() -> "Not a duration (like 2d, 10m, 30s, 40t): " + text);
        return DataResult.success(total);
    }
}
