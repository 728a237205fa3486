/*
 * Exposes the Fabric API's server-side player join and disconnect events as constants. Each field
 * is the Fabric API's event object itself, so listeners added here or there end up on one event.
 */
package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * A player joined or left; on Fabric the Fabric API's events.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.Join> JOIN =
            net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN;
    public static final Event<net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.Disconnect> DISCONNECT =
            net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT;

    private ServerPlayConnectionEvents() {
    }
}
