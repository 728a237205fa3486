package de.seltavel.wover.portal.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * What a size should be multiplied with. Represented as ratio {@code numerator:denominator}, so that you can
 * divide factors without losing precision.
 *
 * <p>Only positive and finite factors are valid, which is why {@link #of(double)}, {@link #of(double, double)}
 * and {@link #parse(String)} return an error result on invalid input.
 */
public record PortalScale(double numerator, double denominator) {
    /**
     * Reads either a plain number or a text; a scale is written as a number when its denominator is 1.
     */
    public static final Codec<PortalScale> CODEC = Codec.either(Codec.DOUBLE, Codec.STRING)
            .flatXmap(
                    either -> either.map(PortalScale::of, PortalScale::parse),
                    scale -> DataResult.success(scale.denominator == 1d
                            ? Either.left(scale.numerator)
                            : Either.right(scale.toString()))
            );

    /**
     * A plain factor becomes the ratio factor:1. For example, 0.125 becomes 0.125:1, and CODEC
     * writes it back as the number 0.125.
     */
    public static DataResult<PortalScale> of(double factor) {
        return of(factor, 1);
    }

    public static DataResult<PortalScale> of(double numerator, double denominator) {
        // NaN fails "<= 0", so the isFinite checks are what reject it. Passing here means factor()
        // never divides by zero.
        if (numerator <= 0 || denominator <= 0 || !Double.isFinite(numerator) || !Double.isFinite(denominator)) {
            return DataResult.error(() -> "A scale needs positive numbers, got " + numerator + ":" + denominator);
        }

        return DataResult.success(new PortalScale(numerator, denominator));
    }

    /**
     * Parses a single number ({@code 0.125}) or a ratio ({@code 1:8}).
     */
    public static DataResult<PortalScale> parse(String text) {
        try {
            var separator = text.indexOf(':');
            // Only the first ':' splits the text, so "1:2:3" fails because "2:3" is no number.
            if (separator < 0) return of(Double.parseDouble(text.trim()));

            return of(Double.parseDouble(text.substring(0, separator).trim()),
                    Double.parseDouble(text.substring(separator + 1).trim()));
        } catch (NumberFormatException invalid) {
            return DataResult.error(() -> "'" + text + "' is not a scale. Use a number or a ratio like \"1:8\"");
        }
    }

    /**
     * For example, 1:8 gives 0.125.
     */
    public double factor() {
        return numerator / denominator;
    }

    /**
     * Swaps the parts, so 1:8 becomes 8:1. This skips the checks in of(...), which still hold
     * because the parts are only swapped.
     */
    public PortalScale inverse() {
        return new PortalScale(denominator, numerator);
    }

    @Override
    public String toString() {
        return format(numerator) + ":" + format(denominator);
    }

    private static String format(double d) {
        // Whole values below 1e15 print without a fraction, so 8.0 prints as "8" and 1:8 prints as
        // "1:8", which parse reads back.
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }
}
