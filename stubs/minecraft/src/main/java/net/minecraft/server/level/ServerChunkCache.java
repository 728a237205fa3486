// Stand-in for Minecraft (not served from Maven Central): the chunk source of a server level: its generator and random state.
// Chunks are not loaded or generated; the level keeps its blocks itself.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ChunkGenerator generator, RandomState randomState) {
        this.generator = generator;
        this.randomState = randomState;
    }

    /** A flat world from minY: stone up to y 60, two rows of dirt and grass at y 63; the biomes of the source. */
    static ServerChunkCache flat(int minY, long seed, net.minecraft.world.level.biome.BiomeSource biomes) {
        List<BlockState> layers = new ArrayList<>();
        for (int y = minY; y <= 60; y++) layers.add(Blocks.STONE.defaultBlockState());
        layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.GRASS_BLOCK.defaultBlockState());
        return new ServerChunkCache(new ChunkGenerator(biomes, minY, layers), new RandomState(seed));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
// Stand-in for Minecraft (not served from Maven Central): a level's chunk source; every chunk of the stand-in level is loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }
}
