/*
 * Gives the Nether its own biome-source type; the codec made by codecOf builds it through the
 * constructor, and codec() hands back that codec when the source is written out.
 */
package de.seltavel.wover.generator.impl.biomesource.nether;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.generator.impl.biomesource.WoverBiomeSource;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;

/**
 * The Nether biome source of wover.
 */
public class WoverNetherBiomeSource extends WoverBiomeSource {
    public static final MapCodec<WoverNetherBiomeSource> CODEC = codecOf(WoverNetherBiomeSource::new);

    public WoverNetherBiomeSource(HolderSet<Biome> biomes, Config config) {
        super(biomes, config);
    }

    @Override
    public WoverNetherBiomeSource withConfig(Config config) {
        // A new source with the same biomes; only the settings change.
        return new WoverNetherBiomeSource(biomes, config);
    }

    @Override
    protected MapCodec<WoverNetherBiomeSource> codec() {
        return CODEC;
    }
}
