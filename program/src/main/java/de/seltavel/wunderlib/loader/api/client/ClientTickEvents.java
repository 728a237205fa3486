package de.seltavel.wunderlib.loader.api.client;

import net.fabricmc.fabric.api.event.Event;

/**
 * The end of each client tick; on Fabric the Fabric API's event.
 */
public final class ClientTickEvents {
    public static final Event<net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.EndTick> END_CLIENT_TICK =
            net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK;

    private ClientTickEvents() {
    }
}
