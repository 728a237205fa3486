/*
 * Client-only portal initializer that hands PortalModelFactories::of to PortalModels as the source
 * of client model factories.
 */
package de.seltavel.wover.entrypoint.client;

import de.seltavel.wover.portal.api.PortalModels;
import de.seltavel.wover.portal.impl.client.PortalModelFactories;
import de.seltavel.wunderlib.loader.api.WunderClientInitializer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class LibWoverPortalClient implements WunderClientInitializer {
    @Override
    public void onInitializeClient() {
        PortalModels.registerClientFactories(PortalModelFactories::of);
    }
}
