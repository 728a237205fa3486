package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * The end of each server tick; on Fabric the Fabric API's event.
 */
public final class ServerTickEvents {
    public static final Event<net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.EndTick> END_SERVER_TICK =
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK;

    private ServerTickEvents() {
    }
}
