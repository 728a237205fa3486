/*
 * Adds a bootstrap step to the game's world preset registry. initialize attaches onBootstrap only
 * on its first call, and onBootstrap passes the bootstrap context to each listener of
 * BOOTSTRAP_WORLD_PRESETS so the listeners can register presets.
 */
package de.seltavel.wover.preset.impl;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jetbrains.annotations.ApiStatus;

/**
 * Hands the bootstrap of the world preset registry to the listeners of
 * {@link #BOOTSTRAP_WORLD_PRESETS}; the data packs fill the registry.
 */
public class WorldPresetsManagerImpl {
    public static final EventImpl<OnBootstrapRegistry<WorldPreset>> BOOTSTRAP_WORLD_PRESETS = new EventImpl<>("BOOTSTRAP_WORLD_PRESETS");

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Later calls return here, so the bootstrap is attached at most once and the listeners are
        // not run once per call.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.addBootstrap(Registries.WORLD_PRESET, WorldPresetsManagerImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<WorldPreset> context) {
        BOOTSTRAP_WORLD_PRESETS.emit(c -> c.bootstrap(context));
    }
}
