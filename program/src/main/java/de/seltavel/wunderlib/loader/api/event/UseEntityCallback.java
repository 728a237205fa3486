package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * A player uses an item on an entity; the first result other than PASS wins. On Fabric the Fabric API's event.
 */
public final class UseEntityCallback {
    public static final Event<net.fabricmc.fabric.api.event.player.UseEntityCallback> EVENT =
            net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT;

    private UseEntityCallback() {
    }
}
