package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/**
 * Decorative sparkles rendered over a screen's 2D backdrop.
 * <p>
 * Authored counts are limited to {@code 1..}{@link #MAX_COUNT} by the codec.
 *
 * @param count number of sparkles, {@code 1..MAX_COUNT}
 * @param color sparkle color as a plain {@code 0xRRGGBB} int
 */
public record ScreenSparkles(int count, int color) {
    /**
     * The 1..MAX_COUNT range is enforced only by CODEC. A record built in code can hold zero,
     * negative or larger counts.
     */
    public static final int MAX_COUNT = 256;
    /**
     * Used both for an absent "count" field and for DEFAULT.
     */
    public static final int DEFAULT_COUNT = 36;
    /**
     * Colors are masked to 24 bits when decoded and encoded, so the top byte of an authored int is
     * dropped. Example: 0xFF123456 becomes 0x123456.
     */
    public static final int DEFAULT_COLOR = 0xFFE9A8;

    /// A generic "this screen sparkles" sparkles instance
    public static final ScreenSparkles DEFAULT = new ScreenSparkles(DEFAULT_COUNT, DEFAULT_COLOR);

    /// Accepts an RGB string or a plain int; decoded and encoded colors are masked to 24 bits
    private static final Codec<Integer> COLOR_CODEC = Codec.withAlternative(
            ExtraCodecs.STRING_RGB_COLOR,
            Codec.INT
    ).xmap(c -> c & 0xFFFFFF, c -> c & 0xFFFFFF);

    /// Map object with both fields optional; {@code "background_sparkles": {}} reads the defaults
    public static final Codec<ScreenSparkles> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, MAX_COUNT).optionalFieldOf("count", DEFAULT_COUNT).forGetter(ScreenSparkles::count),
            COLOR_CODEC.optionalFieldOf("color", DEFAULT_COLOR).forGetter(ScreenSparkles::color)
    ).apply(i, ScreenSparkles::new));
}
