package de.seltavel.wover.generator.impl.biomesource.end;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.generator.impl.biomesource.BiomeSourceManagerImpl;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * The End biome source of wover: the listed biomes in square areas of
 * {@link Config#biomeSize()} chunks.
 */
public class WoverEndBiomeSource extends BiomeSource {
    /** The settings a player can change for this source. */
    public record Config(int biomeSize) {
        public static final Config DEFAULT = new Config(4);
        public static final Codec<Config> CODEC = Codec.intRange(1, 64).optionalFieldOf("biome_size", DEFAULT.biomeSize())
                .xmap(Config::new, Config::biomeSize).codec();
    }

    public static final MapCodec<WoverEndBiomeSource> CODEC = RecordCodecBuilder.<WoverEndBiomeSource>mapCodec(i -> i.group(
            Biome.LIST_CODEC.fieldOf("biomes").forGetter(s -> s.biomes),
            Config.CODEC.optionalFieldOf("config", Config.DEFAULT).forGetter(s -> s.config)
    ).apply(i, WoverEndBiomeSource::new)).validate(s -> BiomeSourceManagerImpl.checkBiomes(s, s.biomes));

    private final HolderSet<Biome> biomes;
    public final Config config;

    public WoverEndBiomeSource(HolderSet<Biome> biomes, Config config) {
        this.biomes = biomes;
        this.config = config;
    }

    @Override
    protected MapCodec<WoverEndBiomeSource> codec() {
        return CODEC;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return BiomeSourceManagerImpl.pick(biomes, config.biomeSize(), quartX, quartZ);
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return biomes.stream().collect(Collectors.toSet());
    }
}
