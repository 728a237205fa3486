package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * An entity left its server level; on Fabric the Fabric API's event.
 */
public final class ServerEntityEvents {
    public static final Event<net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.Unload> ENTITY_UNLOAD =
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_UNLOAD;

    private ServerEntityEvents() {
    }
}
