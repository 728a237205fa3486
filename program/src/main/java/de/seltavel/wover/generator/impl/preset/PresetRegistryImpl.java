package de.seltavel.wover.generator.impl.preset;

import org.jetbrains.annotations.ApiStatus;

/**
 * The presets of the world generator module. Their keys are in
 * {@link de.seltavel.wover.generator.api.preset.WorldPresets}; the presets themselves are read from
 * the data packs ({@code worldgen/world_preset}), so nothing is registered in code.
 */
public class PresetRegistryImpl {
    /**
     * The empty body is enough: calling it loads the class.
     */
    @ApiStatus.Internal
    public static void ensureStaticallyLoaded() {
    }
}
