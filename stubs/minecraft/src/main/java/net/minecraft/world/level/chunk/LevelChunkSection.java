// Stand-in for Minecraft (not served from Maven Central): a 16x16x16 part of a chunk, read from the level.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockGetter level;
    private final int x0;
    private final int y0;
    private final int z0;

    public LevelChunkSection(BlockGetter level, int x0, int y0, int z0) {
        this.level = level;
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
    }

    /** The state at section-local coordinates (0..15 each). */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x0 + x, y0 + y, z0 + z));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(s -> !s.isAir());
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) if (predicate.test(level.getBlockState(p.set(x0 + x, y0 + y, z0 + z)))) return true;
            }
        }
        return false;
    }

    // ---- biomes: the level's, by 4-block cell ----

    /** The biome of the cell at section-local quart coordinates (0..3 each). */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int x, int y, int z) {
        return ((net.minecraft.world.level.LevelReader) level).getNoiseBiome((x0 >> 2) + x, (y0 >> 2) + y, (z0 >> 2) + z);
    }

    public PalettedContainerRO<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> getBiomes() {
        return consumer -> {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) consumer.accept(getNoiseBiome(x, y, z));
                }
            }
        };
    }
}
