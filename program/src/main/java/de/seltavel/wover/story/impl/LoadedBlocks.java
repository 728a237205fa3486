package de.seltavel.wover.story.impl;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.ApiStatus;

/**
 * Finds blocks in a box without loading chunks: positions in chunks that are not loaded are
 * skipped.
 */
@ApiStatus.Internal
public final class LoadedBlocks {
    private LoadedBlocks() {
    }

    /** Hands every position in the box whose loaded block state matches to {@code found}. */
    public static void find(ServerLevel level, BoundingBox box, Predicate<BlockState> test, Consumer<BlockPos> found) {
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            if (!level.hasChunkAt(pos)) continue;
            if (test.test(level.getBlockState(pos))) found.accept(pos.immutable());
        }
    }
}
