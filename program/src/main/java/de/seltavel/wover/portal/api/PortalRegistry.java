/*
 * Exposes the public handles of the portal definition registry. The bootstrap event is the
 * implementation's own event object. The registry key is built by the datapack registry helper,
 * and creating keys for single definitions is forwarded to the implementation.
 */
package de.seltavel.wover.portal.api;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.impl.PortalRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class PortalRegistry {
    /**
     * Fired when the portal registry is bootstrapped.
     */
    public static final Event<OnBootstrapRegistry<PortalDefinition>> BOOTSTRAP_PORTALS =
            PortalRegistryImpl.BOOTSTRAP_PORTALS;

    /**
     * Built from the path wover/portal by the datapack registry helper.
     */
    public static final ResourceKey<Registry<PortalDefinition>> PORTAL_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverPortal.C.id("wover/portal"));

    /**
     * Everything in this class is static, so no instance is ever made.
     */
    private PortalRegistry() {
    }

    /** Creates the registry key of a portal definition. */
    public static ResourceKey<PortalDefinition> createKey(Identifier id) {
        return PortalRegistryImpl.createKey(id);
    }
}
