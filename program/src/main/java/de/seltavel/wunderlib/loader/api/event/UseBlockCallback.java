package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * A player uses an item on a block; the first result other than PASS wins. On Fabric the Fabric API's event.
 */
public final class UseBlockCallback {
    public static final Event<net.fabricmc.fabric.api.event.player.UseBlockCallback> EVENT =
            net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT;

    private UseBlockCallback() {
    }
}
