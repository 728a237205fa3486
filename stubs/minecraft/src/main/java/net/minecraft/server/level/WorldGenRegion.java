// Stand-in for Minecraft (not served from Maven Central): the chunks around one chunk being generated. Chunk status is not rebuilt: the region writes through to its level.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class WorldGenRegion {
    private final ChunkPos center;

    public WorldGenRegion(ServerLevel level, ChunkPos center) {
        this.center = center;
    }

    public ChunkPos getCenter() {
        return center;
    }
}
