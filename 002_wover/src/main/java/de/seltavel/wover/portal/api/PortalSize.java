/*
 * Describes the range of widths and heights a portal may span and reads it from data as two
 * optional [width, height] pairs, "min" and "max". A missing pair falls back to the vanilla
 * default, and every decoded size is then checked so its minimum never exceeds its maximum.
 */
package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.util.ExtraCodecs;

/**
 * The area a portal may span.
 *
 * <p>{@link #minWidth()}x{@link #minHeight()} is the smallest and {@link #maxWidth()}x{@link #maxHeight()}
 * the largest allowed area.
 */
public record PortalSize(int minWidth, int minHeight, int maxWidth, int maxHeight) {
    /**
     * The size of a vanilla portal.
     */
    public static final PortalSize DEFAULT = new PortalSize(2, 3, 21, 21);
    /**
     * Accepts only lists of exactly two positive integers, so [3] and [2, 3, 4] fail, and [0, 3]
     * fails in POSITIVE_INT before the size check.
     */
    private static final Codec<List<Integer>> PAIR = ExtraCodecs.POSITIVE_INT.listOf().validate(list -> list.size() == 2
            ? DataResult.success(list)
            : DataResult.error(() -> "Expected two numbers: [width, height]"));
    /**
     * Each pair defaults on its own, so {"max": [10, 12]} decodes to 2, 3, 10, 12. The range check
     * runs after construction, so a lone "max" of [1, 12] fails against the default minimum width
     * 2.
     */
    public static final Codec<PortalSize> CODEC = RecordCodecBuilder.<PortalSize>create(instance -> instance
            .group(
                    PAIR.optionalFieldOf("min", List.of(DEFAULT.minWidth, DEFAULT.minHeight))
                            .forGetter(size -> List.of(size.minWidth, size.minHeight)),
                    PAIR.optionalFieldOf("max", List.of(DEFAULT.maxWidth, DEFAULT.maxHeight))
                            .forGetter(size -> List.of(size.maxWidth, size.maxHeight))
            )
            .apply(instance, (min, max) -> new PortalSize(min.get(0), min.get(1), max.get(0), max.get(1)))
            ).validate(PortalSize::validate);

    /**
     * Width and height are checked independently and equal bounds pass, so min [5, 5] with max [5,
     * 5] is valid, while min [4, 3] with max [3, 21] fails on width alone.
     */
    public DataResult<PortalSize> validate() {
        if (minWidth <= maxWidth && minHeight <= maxHeight) return DataResult.success(this);

        return DataResult.error(() -> "The minimal size [" + minWidth + ", " + minHeight
                + "] is larger than the maximal size [" + maxWidth + ", " + maxHeight + "]");
    }
}
