package de.seltavel.wover.item.api.classify;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wover.item.impl.classify.DefinitionEventsImpl;

/**
 * Events around item definitions: {@link #AFTER_BLOCK_ITEM_REGISTRATION} and the
 * per-mod {@link #runtime(ModCore)} events.
 */
public final class DefinitionEvents {
    private DefinitionEvents() {
    }

    /**
     * Same instance as DefinitionEventsImpl.AFTER_DEFINITIONS, so listeners added under either
     * name end up on one event.
     */
    public static final Event<OnDefinitionsDone> AFTER_BLOCK_ITEM_REGISTRATION = DefinitionEventsImpl.AFTER_DEFINITIONS;

    /** The runtime definitions event for {@code mod}. */
    public static Event<OnRuntimeDefinitions> runtime(ModCore mod) {
        return DefinitionEventsImpl.runtime(mod);
    }
}
