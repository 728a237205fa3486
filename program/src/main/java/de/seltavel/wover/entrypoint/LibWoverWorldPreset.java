/*
 * Initializes the preset module by calling, in order, the preset info registry, the world presets
 * manager and the flat level preset manager.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.preset.impl.WorldPresetInfoRegistryImpl;
import de.seltavel.wover.preset.impl.WorldPresetsManagerImpl;
import de.seltavel.wover.preset.impl.flat.FlatLevelPresetManagerImpl;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;

public class LibWoverWorldPreset implements WunderInitializer {
    public static final ModCore C = ModCore.create("wover-preset", "wover");

    @Override
    public void onInitialize() {
        // PresetDatapackRegistryEntrypoint calls this same initializer as well.
        WorldPresetInfoRegistryImpl.initialize();
        WorldPresetsManagerImpl.initialize();
        FlatLevelPresetManagerImpl.initialize();
    }
}
