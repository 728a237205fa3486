// Stand-in for Minecraft (not served from Maven Central): the chunk source of a server level: its generator and random state, and its
// chunks, every one of which is loaded. Chunks are not generated; the level keeps its blocks itself. Its generator is the one of the
// level's dimension, else flat (stone up to y 60, two rows of dirt, grass at y 63), for the base heights that structures read, with
// the biomes of its source.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    /** A flat world from minY: stone up to y 60, two rows of dirt and grass at y 63; the biomes of the source. */
    static ServerChunkCache flat(ServerLevel level, int minY, long seed, BiomeSource biomes) {
        List<BlockState> layers = new ArrayList<>();
        for (int y = minY; y <= 60; y++) layers.add(Blocks.STONE.defaultBlockState());
        layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.GRASS_BLOCK.defaultBlockState());
        return new ServerChunkCache(level, new ChunkGenerator(biomes, minY, layers), new RandomState(seed));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() {
        return new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(level.getSeed(), level.registryAccess());
    }
}
