// Stand-in for Minecraft (not served from Maven Central): makes the base terrain of a world. The noise is not rebuilt: the stand-in's terrain is flat, the given layers from minY up
// in every column, as a flat world has.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import java.util.List;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final int minY;
    private final List<BlockState> layers;

    public ChunkGenerator(int minY, List<BlockState> layers) {
        this.minY = minY;
        this.layers = List.copyOf(layers);
    }

    /** The block the base terrain has at a point. */
    public BlockState baseBlock(int y) {
        int i = y - minY;
        return i >= 0 && i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
    }

    /** The height above the top block of the column that the heightmap type counts. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState randomState) {
        for (int y = Math.min(heights.getMaxY(), minY + layers.size() - 1); y >= heights.getMinY(); y--) {
            if (type.isOpaque().test(baseBlock(y))) return y + 1;
        }
        return heights.getMinY();
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState randomState) {
        BlockState[] column = new BlockState[heights.getHeight()];
        for (int i = 0; i < column.length; i++) column[i] = baseBlock(heights.getMinY() + i);
        return new NoiseColumn(heights.getMinY(), column);
    }

    // ---- biomes, and the generator written as {"type": <chunk generator type>, ...} ----

    public static final Codec<ChunkGenerator> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatch("type", ChunkGenerator::codec, c -> c));
    /** The flat generator ("minecraft:flat"): the layers from min_y up, the biomes of the source. */
    public static final MapCodec<ChunkGenerator> FLAT_CODEC = RecordCodecBuilder.<ChunkGenerator>mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            Codec.INT.optionalFieldOf("min_y", -64).forGetter(g -> g.minY),
            BlockState.CODEC.listOf().fieldOf("layers").forGetter(g -> g.layers)
    ).apply(i, ChunkGenerator::new));

    private BiomeSource biomeSource = new FixedBiomeSource(Holder.direct(new Biome()));

    public ChunkGenerator(BiomeSource biomeSource, int minY, List<BlockState> layers) {
        this(minY, layers);
        this.biomeSource = biomeSource;
    }

    protected MapCodec<? extends ChunkGenerator> codec() {
        return FLAT_CODEC;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    /**
     * Generates the picked structure's start in the chunk and records it in the level's structures and in the chunk, with a reference
     * in every chunk its box overlaps; true when it has one.
     */
    public boolean tryGenerateStructure(net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry pick,
                                        net.minecraft.world.level.StructureManager structureManager, net.minecraft.core.RegistryAccess registryAccess,
                                        RandomState randomState, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
                                        long seed, ChunkAccess chunk, net.minecraft.world.level.ChunkPos chunkPos,
                                        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                                        net.minecraft.world.level.biome.Climate.Sampler sampler) {
        net.minecraft.world.level.levelgen.structure.StructureStart start = pick.structure().value().generate(
                new net.minecraft.world.level.levelgen.structure.Structure.GenerationContext(registryAccess, this, randomState, templates, seed, chunkPos, chunk));
        if (!start.isValid()) return false;
        structureManager.setStartForStructure(start);
        chunk.setStartForStructure(pick.structure().value(), start);
        net.minecraft.world.level.levelgen.structure.BoundingBox box = start.getBoundingBox();
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) {
            for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
                chunk.level.getChunk(x, z).addReferenceForStructure(pick.structure().value(), chunkPos.pack());
            }
        }
        return true;
    }
}
