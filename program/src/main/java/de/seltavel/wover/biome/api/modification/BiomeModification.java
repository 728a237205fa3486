package de.seltavel.wover.biome.api.modification;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.biome.api.modification.predicates.BiomePredicate;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * A change to the biomes the predicate selects: the placed features they gain, one list per
 * generation step, as a biome lists its own.
 */
public record BiomeModification(BiomePredicate biomes, List<HolderSet<PlacedFeature>> features) {
    public static final Codec<BiomeModification> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BiomePredicate.CODEC.fieldOf("biomes").forGetter(BiomeModification::biomes),
            PlacedFeature.LIST_CODEC.listOf().optionalFieldOf("features", List.of()).forGetter(BiomeModification::features)
    ).apply(instance, BiomeModification::new));
}
