package de.seltavel.wover.block.api.classify;

import java.util.Optional;

import net.minecraft.world.level.block.Block;

/**
 * Finds the {@link RuntimeClassification} of a finished block.
 */
public final class Classifications {
    private Classifications() {
    }

    public static Optional<RuntimeClassification> of(Block block) {
        return RuntimeTraits.classificationOf(block);
    }

    /**
     * The classification of the block of a key, if that block is registered.
     */
    public static Optional<RuntimeClassification> of(BlockKey<?> key) {
        // key.optional() throws if the definitions are not loaded yet, and is empty if the block
        // is not registered.
        return key.optional().flatMap(Classifications::of);
    }
}
