// Stand-in for Minecraft (not served from Maven Central): a level's chunk source; every chunk of the stand-in level is loaded.
// Its generator is flat (stone up to y 60, two rows of dirt, grass at y 63), for the base heights that structures read.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public ChunkGenerator getGenerator() {
        List<BlockState> layers = new ArrayList<>();
        for (int y = level.getMinY(); y <= 60; y++) layers.add(Blocks.STONE.defaultBlockState());
        layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.GRASS_BLOCK.defaultBlockState());
        return new ChunkGenerator(level.getMinY(), layers);
    }

    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() {
        return new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(level.getSeed(), level.registryAccess());
    }

    public RandomState randomState() {
        return new RandomState(level.getSeed());
    }
}
