// Stand-in for Minecraft (not served from Maven Central): a feature placed into the world, by its registered id.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class Feature<FC> {
    /** Places the feature at the position; false when it could not. */
    public abstract boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos);
}
