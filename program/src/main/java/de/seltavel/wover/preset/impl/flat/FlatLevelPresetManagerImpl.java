/*
 * Adds a bootstrap step to the game's flat level generator preset registry. initialize attaches
 * onBootstrap only the first time it is called, and onBootstrap hands the context to every
 * listener of BOOTSTRAP_FLAT_LEVEL_PRESETS so the listeners can register flat presets.
 */
package de.seltavel.wover.preset.impl.flat;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset;

import org.jetbrains.annotations.ApiStatus;

/**
 * Hands the bootstrap of the flat world preset registry to the listeners of
 * {@link #BOOTSTRAP_FLAT_LEVEL_PRESETS}; the data packs fill the registry.
 */
public class FlatLevelPresetManagerImpl {
    public static final EventImpl<OnBootstrapRegistry<FlatLevelGeneratorPreset>> BOOTSTRAP_FLAT_LEVEL_PRESETS =
            new EventImpl<>("BOOTSTRAP_FLAT_LEVEL_PRESETS");

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Without this flag, each further call would attach the bootstrap again, and every
        // listener would register its presets once more.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.addBootstrap(Registries.FLAT_LEVEL_GENERATOR_PRESET, FlatLevelPresetManagerImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<FlatLevelGeneratorPreset> context) {
        BOOTSTRAP_FLAT_LEVEL_PRESETS.emit(c -> c.bootstrap(context));
    }
}
