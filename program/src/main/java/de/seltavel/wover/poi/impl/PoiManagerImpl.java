package de.seltavel.wover.poi.impl;

import de.seltavel.wunderlib.loader.api.event.CommonLifecycleEvents;
import de.seltavel.wunderlib.poi.api.PoiManager;

/**
 * Joins the point-of-interest types of wover to the game: the types registered with a block tag match the tag's
 * blocks each time the tags are loaded.
 */
public final class PoiManagerImpl {
    private static boolean registered;

    private PoiManagerImpl() {
    }

    public static synchronized void registerAll() {
        if (registered) return;
        registered = true;
        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> PoiManager.bindTags());
    }
}
