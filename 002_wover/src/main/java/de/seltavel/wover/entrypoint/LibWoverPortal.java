/*
 * Sets up the portal module at mod start by initialising the ignition, link-strategy and portal
 * registries, the portal point of interest and return points, in that order. It then hooks three
 * runtime events. The detection index follows the server's tags: it is rebuilt on each server-side
 * tag load and cleared when the server stops. Block-use interactions are handed to the portal
 * hooks.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.portal.api.PortalPoi;
import de.seltavel.wover.portal.impl.PortalHooks;
import de.seltavel.wover.portal.impl.PortalRegistryImpl;
import de.seltavel.wover.portal.impl.detect.PortalIndex;
import de.seltavel.wover.portal.impl.ignition.PortalIgnitionRegistryImpl;
import de.seltavel.wover.portal.impl.link.LinkStrategyRegistryImpl;
import de.seltavel.wover.portal.impl.travel.ReturnPoints;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;

/**
 * Initialises the portal registries and wires the runtime side of portals.
 * <p>
 * The detection index is rebuilt whenever the server's tags are (re)loaded and
 * cleared when the server stops.
 */
public class LibWoverPortal implements ModInitializer {
    public static final ModCore C = ModCore.create("wover-portal", "wover");

    @Override
    public void onInitialize() {
        PortalIgnitionRegistryImpl.initialize();
        LinkStrategyRegistryImpl.initialize();
        PortalRegistryImpl.initialize();
        PortalPoi.register();
        ReturnPoints.initialize();

        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> {
            // Skipped when the tags were loaded on the client, so only a server-side load rebuilds
            // the index.
            if (!client) PortalIndex.rebuild(registries);
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PortalIndex.clear());

        UseBlockCallback.EVENT.register(PortalHooks::onUseBlock);
    }
}
