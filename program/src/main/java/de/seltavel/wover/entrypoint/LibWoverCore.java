package de.seltavel.wover.entrypoint;

import de.seltavel.wunderlib.core.api.ModCore;

/**
 * The core module: definition conditions, shared codecs and text pools.
 */
public final class LibWoverCore {
    public static final ModCore C = ModCore.create("wover-core", "wover");

    private LibWoverCore() {
    }
}
