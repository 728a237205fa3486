/*
 * Datapack registry entrypoint that initializes the portal registry when datapack registries are
 * registered.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.portal.impl.PortalRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;

public class PortalDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        PortalRegistryImpl.initialize();
    }
}
