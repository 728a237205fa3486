package de.seltavel.wover.generator.impl.biomesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * What the Nether and End biome sources of wover share: the listed biomes in square areas of
 * {@link Config#biomeSize()} chunks, written as {"biomes": ..., "config": {"biome_size": ...}}.
 */
public abstract class WoverBiomeSource extends BiomeSource {
    /** The settings a player can change for a source. */
    public record Config(int biomeSize) {
        public static final Config DEFAULT = new Config(4);
        public static final Codec<Config> CODEC = Codec.intRange(1, 64).optionalFieldOf("biome_size", DEFAULT.biomeSize())
                .xmap(Config::new, Config::biomeSize).codec();
    }

    protected final HolderSet<Biome> biomes;
    public final Config config;

    protected WoverBiomeSource(HolderSet<Biome> biomes, Config config) {
        this.biomes = biomes;
        this.config = config;
    }

    /** The same source with other settings. */
    public abstract WoverBiomeSource withConfig(Config config);

    /** The codec of a source made by the factory; a listed set of biomes must not be empty (a tag is bound later). */
    protected static <S extends WoverBiomeSource> MapCodec<S> codecOf(BiFunction<HolderSet<Biome>, Config, S> factory) {
        return RecordCodecBuilder.<S>mapCodec(i -> i.group(
                Biome.LIST_CODEC.fieldOf("biomes").forGetter(s -> s.biomes),
                Config.CODEC.optionalFieldOf("config", Config.DEFAULT).forGetter(s -> s.config)
        ).apply(i, factory)).validate(s -> s.biomes.unwrapKey().isEmpty() && s.biomes.size() == 0
                ? DataResult.error(() -> "a wover biome source needs at least one biome")
                : DataResult.success(s));
    }

    /** One of the biomes for each square area of biome_size chunks, the same at every height. */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        long areaX = Math.floorDiv(quartX, config.biomeSize() * 4);
        long areaZ = Math.floorDiv(quartZ, config.biomeSize() * 4);
        long h = areaX * 0x9E3779B97F4A7C15L + areaZ * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        return biomes.get((int) Math.floorMod(h, (long) biomes.size()));
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return biomes.stream().collect(Collectors.toSet());
    }
}
