/*
 * Registers the portal data-pack registry during the data-pack registry stage by running the
 * portal registry initialisation.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.core.api.registry.DatapackRegistryEntrypoint;
import de.seltavel.wover.portal.impl.PortalRegistryImpl;

/**
 * Registers the {@code portal} data-pack registry.
 */
public class PortalDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        PortalRegistryImpl.initialize();
    }
}
