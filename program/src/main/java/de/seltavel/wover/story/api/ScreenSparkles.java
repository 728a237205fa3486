package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/**
 * Settings for a sparkle particle burst on a screen.
 *
 * @param count number of sparkle particles to burst, in {@code [1, MAX_COUNT]}
 * @param color packed RGB tint every sparkle is painted with (no alpha)
 */
public record ScreenSparkles(int count, int color) {
    /** Upper bound for {@link #count}. */
    public static final int MAX_COUNT = 256;
    /** Default particle count. */
    public static final int DEFAULT_COUNT = 36;
    /** Pale gold. */
    public static final int DEFAULT_COLOR = 0xFFE9A8;
    /** The shared default tuning. */
    public static final ScreenSparkles DEFAULT = new ScreenSparkles(DEFAULT_COUNT, DEFAULT_COLOR);

    /** Accepts an RGB colour string or an int; any alpha bits are dropped. */
    private static final Codec<Integer> COLOR_CODEC = Codec.withAlternative(ExtraCodecs.STRING_RGB_COLOR, Codec.INT)
            .xmap(c -> c & 0xFFFFFF, c -> c & 0xFFFFFF);

    /**
     * A count outside 1..256 fails decoding. Color may be an RGB string or an int, and alpha is
     * masked off both ways: 0x80FFE9A8 becomes 0xFFE9A8.
     */
    public static final Codec<ScreenSparkles> CODEC = RecordCodecBuilder.create(b -> b.group(
            Codec.intRange(1, MAX_COUNT).optionalFieldOf("count", DEFAULT_COUNT).forGetter(ScreenSparkles::count),
            COLOR_CODEC.optionalFieldOf("color", DEFAULT_COLOR).forGetter(ScreenSparkles::color)
    ).apply(b, ScreenSparkles::new));
}
