package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverRegistryContentProvider;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalRegistry;

/**
 * Base class for data providers that write Wover {@link PortalDefinition portals}
 * into the portal registry.
 */
public abstract class WoverPortalProvider extends WoverRegistryContentProvider<PortalDefinition> {
    /**
     * Every entry a subclass writes goes into the portal registry, so only PortalDefinition values
     * fit here.
     */
    public WoverPortalProvider(ModCore modCore, String title) {
        super(modCore, title, PortalRegistry.PORTAL_REGISTRY);
    }
}
