/*
 * Describes the span a portal frame may cover and reads it from data as two optional [width,
 * height] pairs, named min and max. A missing pair falls back to the DEFAULT values, and every
 * decoded size is then checked so that neither minimum exceeds its maximum.
 */
package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.util.ExtraCodecs;

/** The size a portal frame may span. */
public record PortalSize(int minWidth, int minHeight, int maxWidth, int maxHeight) {
    /** The default minimal and maximal size. */
    public static final PortalSize DEFAULT = new PortalSize(2, 3, 21, 21);

    /**
     * Accepts only lists of exactly two positive ints, so the get(0) and get(1) calls in CODEC
     * always find both entries, while [3] or [2, 3, 4] fail to decode.
     */
    private static final Codec<List<Integer>> PAIR =
            ExtraCodecs.POSITIVE_INT.listOf().validate(values -> values.size() == 2
                                                                 ? DataResult.success(values)
                                                                 : DataResult.error(() -> "Expected two numbers: [width, height]"));

    /**
     * Validation runs after the defaults are filled in, so data giving only min [22, 3] fails,
     * because the default max width of 21 is smaller.
     */
    public static final Codec<PortalSize> CODEC = RecordCodecBuilder.<PortalSize>create(instance -> instance
            .group(
                    // written as [width, height]
                    PAIR.optionalFieldOf("min", List.of(DEFAULT.minWidth, DEFAULT.minHeight))
                        .forGetter(size -> List.of(size.minWidth, size.minHeight)),
                    PAIR.optionalFieldOf("max", List.of(DEFAULT.maxWidth, DEFAULT.maxHeight))
                        .forGetter(size -> List.of(size.maxWidth, size.maxHeight))
            )
            .apply(instance, (min, max) -> new PortalSize(
                    min.get(0),
                    min.get(1),
                    max.get(0),
                    max.get(1)
            ))
    ).validate(PortalSize::validate);

    public DataResult<PortalSize> validate() {
        // Each axis is compared on its own, and equal bounds such as min [4, 4] with max [4, 4]
        // pass.
        if (minWidth > maxWidth || minHeight > maxHeight) {
            return DataResult.error(() -> "The minimal size [" + minWidth + ", " + minHeight + "] is larger than the"
                    + " maximal size [" + maxWidth + ", " + maxHeight + "]");
        }
        return DataResult.success(this);
    }
}
