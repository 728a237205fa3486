package de.seltavel.wover.block.api;

import net.minecraft.world.level.block.state.BlockState;

/// A plant made of a lower and an upper half.
public interface TwoHighPlant {
    /// The state of the lower half for the given state.
    BlockState lowerHalf(BlockState state);

    /// The state of the upper half for the given state.
    BlockState upperHalf(BlockState state);

    /// Whether the given state is the plant's upper half.
    boolean isUpperHalf(BlockState state);
}
