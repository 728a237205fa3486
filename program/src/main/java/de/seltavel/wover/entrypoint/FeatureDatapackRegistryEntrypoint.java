/*
 * Initializes the configured-feature configurator and then the placed-feature manager when the
 * loader asks for datapack registries, and does nothing else.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.feature.impl.configured.FeatureConfiguratorImpl;
import de.seltavel.wover.feature.impl.placed.PlacedFeatureManagerImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;

/**
 * Dynamic datapack registries for the feature module.
 */
public class FeatureDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        FeatureConfiguratorImpl.initialize();
        PlacedFeatureManagerImpl.initialize();
    }
}
