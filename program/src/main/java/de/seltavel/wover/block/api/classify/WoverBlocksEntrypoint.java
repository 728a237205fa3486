package de.seltavel.wover.block.api.classify;

/**
 * Entrypoint through which a mod registers its block classification.
 */
@FunctionalInterface
public interface WoverBlocksEntrypoint {
    /**
     * Registers this mod's block classification.
     */
    void registerClassification();
}
