/*
 * Datapack registry entrypoint that initializes only the surface rule registry when datapack
 * registries are registered.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.surface.impl.SurfaceRuleRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;

public class SurfaceDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        SurfaceRuleRegistryImpl.initialize();
    }
}
