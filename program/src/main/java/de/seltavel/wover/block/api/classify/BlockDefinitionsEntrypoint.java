package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.item.api.classify.DefinitionContext;

/**
 * Entrypoint through which a mod defines its blocks.
 */
@FunctionalInterface
public interface BlockDefinitionsEntrypoint {
    /**
     * Receives the context in which block definitions are made.
     */
    void defineBlocks(DefinitionContext ctx);
}
