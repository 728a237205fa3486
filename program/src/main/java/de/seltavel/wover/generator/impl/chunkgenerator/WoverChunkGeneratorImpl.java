package de.seltavel.wover.generator.impl.chunkgenerator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jetbrains.annotations.ApiStatus;

/**
 * The chunk generator of wover ({"type": "wover:chunk_generator"}): the biomes of its source over
 * the given layers of terrain.
 */
public class WoverChunkGeneratorImpl extends ChunkGenerator {
    public static final MapCodec<WoverChunkGeneratorImpl> CODEC = RecordCodecBuilder.<WoverChunkGeneratorImpl>mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            Codec.INT.optionalFieldOf("min_y", -64).forGetter(g -> g.minY),
            BlockState.CODEC.listOf().fieldOf("layers").forGetter(g -> g.layers)
    ).apply(i, WoverChunkGeneratorImpl::new));

    private final int minY;
    private final List<BlockState> layers;

    public WoverChunkGeneratorImpl(BiomeSource biomeSource, int minY, List<BlockState> layers) {
        super(biomeSource, minY, layers);
        this.minY = minY;
        this.layers = List.copyOf(layers);
    }

    /** The same generator over another biome source. */
    public WoverChunkGeneratorImpl withBiomeSource(BiomeSource biomeSource) {
        return new WoverChunkGeneratorImpl(biomeSource, minY, layers);
    }

    /**
     * The empty body is enough: calling it loads the class.
     */
    @ApiStatus.Internal
    public static void initialize() {
    }

    @Override
    protected MapCodec<WoverChunkGeneratorImpl> codec() {
        return CODEC;
    }
}
