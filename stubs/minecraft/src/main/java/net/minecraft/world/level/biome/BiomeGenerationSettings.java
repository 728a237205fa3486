// Stand-in for Minecraft (not served from Maven Central): the features a biome generates, one list per generation step.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());
    public static final MapCodec<BiomeGenerationSettings> CODEC = PlacedFeature.LIST_CODEC.listOf()
            .optionalFieldOf("features", List.of()).xmap(BiomeGenerationSettings::new, BiomeGenerationSettings::features);

    /** Whether any step lists the feature. */
    public boolean hasFeature(PlacedFeature feature) {
        for (HolderSet<PlacedFeature> step : features) {
            for (Holder<PlacedFeature> holder : step) {
                if (holder.value() == feature) return true;
            }
        }
        return false;
    }
}
