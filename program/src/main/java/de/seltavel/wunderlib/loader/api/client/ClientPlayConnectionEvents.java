package de.seltavel.wunderlib.loader.api.client;

import net.fabricmc.fabric.api.event.Event;

/**
 * The client joined or left a world; on Fabric the Fabric API's events.
 */
public final class ClientPlayConnectionEvents {
    public static final Event<net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.Join> JOIN =
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN;
    public static final Event<net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.Disconnect> DISCONNECT =
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT;

    private ClientPlayConnectionEvents() {
    }
}
