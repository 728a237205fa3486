package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.biome.api.modification.predicates.BiomePredicate;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Where a portal may be built. An empty {@link #dimensions} list allows every
 * dimension.
 *
 * @param dimensions if not empty: only these dimensions allow this source
 * @param biomes an optional biome predicate
 */
public record PortalSource(List<ResourceKey<Level>> dimensions, Optional<BiomePredicate> biomes) {
    /** The default source: no dimension or biome restriction. */
    public static final PortalSource ANY = new PortalSource(List.of(), Optional.empty());

    /**
     * A missing "dimensions" reads as an empty list, which allows every dimension; a missing
     * "biomes" means no biome predicate.
     */
    public static final Codec<PortalSource> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    // the dimensions the portal may be built in
                    Level.RESOURCE_KEY_CODEC
                            .listOf()
                            .optionalFieldOf("dimensions", List.of())
                            .forGetter(PortalSource::dimensions),
                    BiomePredicate.CODEC
                            .optionalFieldOf("biomes")
                            .forGetter(PortalSource::biomes)
            )
            .apply(instance, PortalSource::new)
    );

    @SafeVarargs
    public static PortalSource dimension(ResourceKey<Level>... dimensions) {
        // Called with no arguments, this gives an empty list and so allows every dimension, like
        // ANY.
        return new PortalSource(List.of(dimensions), Optional.empty());
    }

    public PortalSource biomes(BiomePredicate predicate) {
        // Returns a new source that keeps the dimensions and replaces any earlier predicate.
        return new PortalSource(dimensions, Optional.of(predicate));
    }

    public boolean allowsDimension(ResourceKey<Level> dimension) {
        // Checks the dimension only; the biome predicate is not considered here.
        return dimensions.isEmpty() || dimensions.contains(dimension);
    }
}
