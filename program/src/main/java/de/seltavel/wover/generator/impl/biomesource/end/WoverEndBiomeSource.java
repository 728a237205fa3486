/*
 * Gives the End its own biome-source type; the codec from codecOf builds it through the
 * constructor, and codec() returns that codec when the source is saved.
 */
package de.seltavel.wover.generator.impl.biomesource.end;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.generator.impl.biomesource.WoverBiomeSource;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;

/**
 * The End biome source of wover.
 */
public class WoverEndBiomeSource extends WoverBiomeSource {
    public static final MapCodec<WoverEndBiomeSource> CODEC = codecOf(WoverEndBiomeSource::new);

    public WoverEndBiomeSource(HolderSet<Biome> biomes, Config config) {
        super(biomes, config);
    }

    @Override
    public WoverEndBiomeSource withConfig(Config config) {
        // Keeps the biome set and swaps only the settings.
        return new WoverEndBiomeSource(biomes, config);
    }

    @Override
    protected MapCodec<WoverEndBiomeSource> codec() {
        return CODEC;
    }
}
