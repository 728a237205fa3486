// Stand-in for Minecraft (not served from Maven Central): reads a level: blocks, heights, loaded area, registries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter {
    RegistryAccess registryAccess();

    int getHeight(Heightmap.Types type, int x, int z);

    default <T> HolderLookup.RegistryLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require);

    default ChunkAccess getChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    default ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        return getChunk(chunkX, chunkZ, status, true);
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk counts as present in this stub; Minecraft's levels answer from the chunks
        // actually loaded.
        return true;
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    /** The light at a block: its own light, or full daylight when it sees the sky. */
    default int getMaxLocalRawBrightness(BlockPos pos) {
        // Minecraft reads this from the light engine and dims sky light at night; this stub uses
        // only the block's own emission, or 15 at or above the heightmap.
        return Math.max(getLightEmission(pos), canSeeSky(pos) ? 15 : 0);
    }

    default boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** No block collision shape meets the box. */
    default boolean noBlockCollision(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            for (AABB b : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) if (b.move(pos).intersects(box)) return false;
        }
        return true;
    }

    /** The biome of the 4-block cell at quart coordinates. */
    net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }
}
