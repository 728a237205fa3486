package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/**
 * An optional sparkle effect over the dialog background, allowing any color and number of
 * sparkles.
 *
 * @param count the number of sparkles at once, up to {@link #MAX_COUNT}
 * @param color the color as RGB, as a hex string or an int in the json, "#b4dcff" for a soft blue
 */
public record DialogSparkles(int count, int color) {
    public static final int MAX_COUNT = 256;
    public static final int DEFAULT_COUNT = 36;
    public static final int DEFAULT_COLOR = 0xffe9a8;

    public static final DialogSparkles DEFAULT = new DialogSparkles(DEFAULT_COUNT, DEFAULT_COLOR);

    /**
     * Accepts either a hex string or a plain int. Both directions mask to the low 24 bits, so any
     * alpha or higher bits are dropped: 0xffb4dcff becomes 0xb4dcff.
     */
    private static final Codec<Integer> COLOR_CODEC = Codec
            .withAlternative(ExtraCodecs.STRING_RGB_COLOR, Codec.INT)
            .xmap(c -> c & 0xffffff, c -> c & 0xffffff);

    /**
     * A count outside 1 to MAX_COUNT fails decoding. A missing count or color falls back to the
     * same values as DEFAULT.
     */
    public static final Codec<DialogSparkles> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    Codec.intRange(1, MAX_COUNT).optionalFieldOf("count", DEFAULT_COUNT).forGetter(DialogSparkles::count),
                    COLOR_CODEC.optionalFieldOf("color", DEFAULT_COLOR).forGetter(DialogSparkles::color)
            )
            .apply(i, DialogSparkles::new)
    );
}
