package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.biome.api.modification.predicates.BiomePredicate;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Where a portal may be used from.
 *
 * The allowed dimensions and an optional biome
 * predicate can be specified via this record.
 *
 * An empty list of dimensions allows every dimension.
 */
public record PortalSource(List<ResourceKey<Level>> dimensions, Optional<BiomePredicate> biomes) {
    /**
     * No limits
     */
    public static final PortalSource ANY = new PortalSource(List.of(), Optional.empty());

    /**
     * A missing dimensions field decodes as an empty list, which allows every dimension, the same
     * as ANY.
     */
    public static final Codec<PortalSource> CODEC = RecordCodecBuilder.<PortalSource>create(instance -> instance
            .group(
                    Level.RESOURCE_KEY_CODEC.listOf().optionalFieldOf("dimensions", List.of()).forGetter(PortalSource::dimensions),
                    BiomePredicate.CODEC.optionalFieldOf("biomes").forGetter(PortalSource::biomes)
            )
            .apply(instance, PortalSource::new)
    );

    /**
     * Allows only the given dimensions
     */
    @SafeVarargs
    public static PortalSource dimension(ResourceKey<Level>... dimensions) {
        // With no arguments the list is empty, which allows every dimension rather than none.
        // List.of throws on a null element.
        return new PortalSource(List.of(dimensions), Optional.empty());
    }

    public PortalSource biomes(BiomePredicate predicate) {
        // Returns a new record and replaces any earlier predicate. This record stays unchanged.
        return new PortalSource(dimensions, Optional.of(predicate));
    }

    /**
     * Checks if the given dimension is allowed
     */
    public boolean allowsDimension(ResourceKey<Level> dimension) {
        return dimensions.isEmpty() || dimensions.contains(dimension);
    }
}
