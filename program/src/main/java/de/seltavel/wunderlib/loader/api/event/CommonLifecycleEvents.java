package de.seltavel.wunderlib.loader.api.event;

import net.fabricmc.fabric.api.event.Event;

/**
 * Tags were loaded (on the server or the client); on Fabric the Fabric API's event.
 */
public final class CommonLifecycleEvents {
    public static final Event<net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents.TagsLoaded> TAGS_LOADED =
            net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents.TAGS_LOADED;

    private CommonLifecycleEvents() {
    }
}
