package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * Commands are registered each time the server creates its command dispatcher; on Fabric the
 * Fabric API's event.
 */
public final class CommandRegistrationCallback {
    public static final Event<net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback> EVENT =
            net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT;

    private CommandRegistrationCallback() {
    }
}
