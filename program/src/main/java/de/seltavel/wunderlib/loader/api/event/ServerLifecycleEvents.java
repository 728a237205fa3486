/*
 * Re-exports four server lifecycle events as constants: server starting, server started, server
 * stopped and the end of a data-pack reload. Each field holds the Fabric API's own event object
 * rather than a copy, so a listener registered through this class and one registered through the
 * Fabric API class go to the same event.
 */
package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * Server start, stop and data-pack reload; on Fabric the Fabric API's events.
 */
public final class ServerLifecycleEvents {
    public static final Event<net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.ServerStarting> SERVER_STARTING =
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTING;
    public static final Event<net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.ServerStarted> SERVER_STARTED =
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED;
    public static final Event<net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.ServerStopped> SERVER_STOPPED =
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED;
    public static final Event<net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.EndDataPackReload> END_DATA_PACK_RELOAD =
            net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.END_DATA_PACK_RELOAD;

    private ServerLifecycleEvents() {
    }
}
