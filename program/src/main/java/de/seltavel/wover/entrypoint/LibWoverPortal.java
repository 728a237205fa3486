/*
 * Sets up the portal module at mod initialization. It initializes the ignition, link-strategy and
 * portal registries, registers the portal point of interest and the return points, and then hooks
 * events. PortalIndex is rebuilt each time tags load on the server side and cleared when the
 * server stops. Block use is forwarded to PortalHooks.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.portal.api.PortalPoi;
import de.seltavel.wover.portal.impl.PortalHooks;
import de.seltavel.wover.portal.impl.PortalRegistryImpl;
import de.seltavel.wover.portal.impl.detect.PortalIndex;
import de.seltavel.wover.portal.impl.ignition.PortalIgnitionRegistryImpl;
import de.seltavel.wover.portal.impl.link.LinkStrategyRegistryImpl;
import de.seltavel.wover.portal.impl.travel.ReturnPoints;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;
import de.seltavel.wunderlib.loader.api.event.CommonLifecycleEvents;
import de.seltavel.wunderlib.loader.api.event.ServerLifecycleEvents;
import de.seltavel.wunderlib.loader.api.event.UseBlockCallback;

/**
 * Weaves portals.
 */
public class LibWoverPortal implements WunderInitializer {
    public static final ModCore C = ModCore.create("wover-portal", "wover");

    @Override
    public void onInitialize() {
        PortalIgnitionRegistryImpl.initialize();
        LinkStrategyRegistryImpl.initialize();
        PortalRegistryImpl.initialize();
        PortalPoi.register();
        ReturnPoints.initialize();

        CommonLifecycleEvents.TAGS_LOADED.register((registries, isClient) -> {
            // Tag loads reported for the client side are skipped, so the index is only ever built
            // from server registries.
            if (!isClient) PortalIndex.rebuild(registries);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PortalIndex.clear());
        UseBlockCallback.EVENT.register(PortalHooks::onUseBlock);
    }
}
