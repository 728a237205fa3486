package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * What a map shows around its anchor: whether biomes are included, and how far out.
 */
public record MapAround(boolean biome, int distance) {
    public static final int SEARCH = 640;
    public static final int DEFAULT_DISTANCE = 200;

    /**
     * A missing biome defaults to true and a missing distance to 200. A distance outside 0 to 2000
     * fails to decode.
     */
    public static final Codec<MapAround> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("biome", true).forGetter(MapAround::biome),
            Codec.intRange(0, 2000).optionalFieldOf("distance", DEFAULT_DISTANCE)
                    .forGetter(MapAround::distance)
    ).apply(i, MapAround::new));
}
