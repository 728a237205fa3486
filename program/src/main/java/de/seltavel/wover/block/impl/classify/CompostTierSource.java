package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.trait.CompostTier;

/**
 * Provides a {@link CompostTier}.
 */
public interface CompostTierSource {
    /**
     * The only member implementers supply; nothing else is required of them.
     */
    CompostTier tier();
}
