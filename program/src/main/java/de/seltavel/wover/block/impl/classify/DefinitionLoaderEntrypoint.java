package de.seltavel.wover.block.impl.classify;

import org.jetbrains.annotations.ApiStatus;

/**
 * Entrypoint that loads the block definition files.
 */
@ApiStatus.Internal
public final class DefinitionLoaderEntrypoint implements Runnable {
    @Override
    public void run() {
        // This runs the whole load on each call and keeps no state of its own.
        BlockDefinitionLoader.load();
    }
}
