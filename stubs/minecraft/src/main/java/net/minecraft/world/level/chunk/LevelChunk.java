// Stand-in for Minecraft (not served from Maven Central): a loaded chunk of a server level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final ServerLevel serverLevel;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        super(pos, level);
        this.serverLevel = level;
    }

    /** The block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : serverLevel.blockEntities()) {
            if (ChunkPos.containing(be.getBlockPos()).equals(chunkPos)) out.put(be.getBlockPos(), be);
        }
        return out;
    }
}
