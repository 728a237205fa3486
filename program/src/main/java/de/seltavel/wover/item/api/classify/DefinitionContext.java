package de.seltavel.wover.item.api.classify;

import de.seltavel.wover.item.impl.classify.DefinitionContexts;
import de.seltavel.wover.item.impl.classify.ForeignItems;

import net.minecraft.world.item.Item;

/**
 * The context item definitions are made in. It is only usable while whatever handed
 * it out keeps running; afterwards it is shut and {@link #requireOpen()} throws.
 */
public final class DefinitionContext {
    static {
        // Hand the registration layer a way to create contexts and to shut them
        // when their lifetime ends.
        DefinitionContexts.install(DefinitionContext::new, DefinitionContext::shut);
    }

    private final boolean fileBacked;
    /**
     * Volatile so that a shut on one thread is seen by requireOpen on another.
     */
    private volatile boolean open = true;

    private DefinitionContext(boolean fileBacked) {
        this.fileBacked = fileBacked;
    }

    /**
     * One-way: nothing reopens a context.
     */
    private void shut() {
        this.open = false;
    }

    /** Whether definitions made through this context are file-backed. */
    public boolean isFileBacked() {
        return fileBacked;
    }


    /** The item registered for {@code key}, for building items that reference another
     * item. Only usable while this context is open. */
    public Item foreignItem(ItemKey<? extends Item> key) {
        // Checked first, so a context kept past its lifetime fails with a clear error before any
        // lookup.
        requireOpen();
        return ForeignItems.resolve(key);
    }

    /** Throws if this context's lifetime is over - call this from anything that can be
     * kept past a definition call and used later, to make late use a clear error. */
    public void requireOpen() {
        if (!open) {
            throw new IllegalStateException("This definition context is closed: definitions can only be made while the entrypoint or event it was handed to runs");
        }
    }

}
