package de.seltavel.wover.entrypoint;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;

/**
 * Common entrypoint of the surface module. Its registry is set up by
 * SurfaceDatapackRegistryEntrypoint, so onInitialize has nothing to do.
 */
public class LibWoverSurface implements WunderInitializer {
    public static final ModCore C = ModCore.create("wover-surface", "wover");

    @Override
    public void onInitialize() {
    }
}
