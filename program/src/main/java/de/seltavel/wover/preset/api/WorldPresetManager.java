package de.seltavel.wover.preset.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the mods' suggestions for the world preset a new world starts with. The suggestion with
 * the highest priority wins; of equal priorities the first one stays.
 */
public final class WorldPresetManager {
    private static @Nullable ResourceKey<WorldPreset> defaultPreset = null;
    private static int defaultPriority = Integer.MIN_VALUE;

    private WorldPresetManager() {
    }

    public static synchronized void suggestDefault(ResourceKey<WorldPreset> preset, int priority) {
        if (defaultPreset != null && priority <= defaultPriority) return;
        defaultPreset = preset;
        defaultPriority = priority;
    }

    /** The winning suggestion, or {@code null} when no mod suggested a preset. */
    public static synchronized @Nullable ResourceKey<WorldPreset> getDefault() {
        return defaultPreset;
    }
}
