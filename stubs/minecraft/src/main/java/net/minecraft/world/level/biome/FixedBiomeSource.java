// Stand-in for Minecraft (not served from Maven Central): one biome everywhere ("minecraft:fixed", {"biome": ...}).
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.Set;

import net.minecraft.core.Holder;

/**
 * One biome for every cell, and the only possible one; unlike Minecraft, getNoiseBiome takes no
 * climate sampler here.
 */
public class FixedBiomeSource extends BiomeSource {
    public static final MapCodec<FixedBiomeSource> CODEC = Biome.CODEC.fieldOf("biome").xmap(FixedBiomeSource::new, s -> s.biome);

    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return biome;
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return Set.of(biome);
    }
}
