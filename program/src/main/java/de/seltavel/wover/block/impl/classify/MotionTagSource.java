package de.seltavel.wover.block.impl.classify;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** Names the motion tag of a block, or {@code null} if it has none. */
public interface MotionTagSource {
    /**
     * Null means the block has no motion tag, so callers have to check for it.
     */
    @Nullable
    TagKey<Block> motionTag();
}
