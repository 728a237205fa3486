// Stand-in for Minecraft (not served from Maven Central): a level's chunk source; every chunk of the stand-in level is loaded.
// Its generator is flat (stone up to y 60, two rows of dirt, grass at y 63), for the base heights that structures read.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    private net.minecraft.world.level.chunk.ChunkGenerator generator;
    private net.minecraft.world.level.levelgen.RandomState randomState;

    /** The level's generator: a flat world, stone up to y 60 with dirt and grass on top. */
    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() {
        if (generator == null) {
            java.util.List<net.minecraft.world.level.block.state.BlockState> layers = new java.util.ArrayList<>();
            for (int y = level.getMinY(); y <= 60; y++) layers.add(net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            layers.add(net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState());
            layers.add(net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState());
            layers.add(net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState());
            generator = new net.minecraft.world.level.chunk.ChunkGenerator(level.getMinY(), layers);
        }
        return generator;
    }

    /** The seeded noises of the level. */
    public net.minecraft.world.level.levelgen.RandomState randomState() {
        if (randomState == null) randomState = new net.minecraft.world.level.levelgen.RandomState(level.getSeed());
        return randomState;
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() {
        return new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(level.getSeed(), level.registryAccess());
    }
}
