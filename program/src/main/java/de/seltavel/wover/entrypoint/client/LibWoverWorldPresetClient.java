/*
 * Client initializer for the preset module, whose onInitializeClient does nothing.
 */
package de.seltavel.wover.entrypoint.client;

import de.seltavel.wunderlib.loader.api.WunderClientInitializer;

public class LibWoverWorldPresetClient implements WunderClientInitializer {
    @Override
    public void onInitializeClient() {}
}
