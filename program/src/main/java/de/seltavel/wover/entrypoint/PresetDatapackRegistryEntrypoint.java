/*
 * Datapack registry entrypoint that initializes the world preset info registry, which
 * LibWoverWorldPreset initializes too.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.preset.impl.WorldPresetInfoRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;

public class PresetDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        WorldPresetInfoRegistryImpl.initialize();
    }
}
