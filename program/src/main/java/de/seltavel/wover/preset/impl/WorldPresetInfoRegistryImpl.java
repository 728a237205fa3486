/*
 * Registers a datapack registry of WorldPresetInfo entries keyed by preset. Its built-in entries
 * come from listeners of BOOTSTRAP_WORLD_PRESET_INFOS. initialize registers the registry once with
 * its codec, and when the registry is bootstrapped, onBootstrap hands the context to every
 * listener.
 */
package de.seltavel.wover.preset.impl;

import de.seltavel.wover.entrypoint.LibWoverWorldPreset;
import de.seltavel.wover.preset.api.WorldPresetInfo;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.Registry;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The datapack registry of {@link WorldPresetInfo}, by preset.
 */
public class WorldPresetInfoRegistryImpl {
    public static final ResourceKey<Registry<WorldPresetInfo>> WORLD_PRESET_INFO_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverWorldPreset.C.id("wover/world_preset_info"));
    public static final EventImpl<OnBootstrapRegistry<WorldPresetInfo>> BOOTSTRAP_WORLD_PRESET_INFOS =
            new EventImpl<>("BOOTSTRAP_WORLD_PRESET_INFOS");

    /**
     * Set by the first initialize call and never reset.
     */
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Both preset entrypoints call this, so repeated calls do nothing.
        if (didInit) return;
        didInit = true;
        // Each entry is read with WorldPresetInfo.CODEC, so a missing sort_order decodes as 0.
        DatapackRegistryBuilder.register(WORLD_PRESET_INFO_REGISTRY, WorldPresetInfo.CODEC, WorldPresetInfoRegistryImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<WorldPresetInfo> context) {
        // Every listener gets the same context and registers its entries into it.
        BOOTSTRAP_WORLD_PRESET_INFOS.emit(c -> c.bootstrap(context));
    }
}
