package de.seltavel.wover.biome.impl;

import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.ApiStatus;

/**
 * Hands the bootstrap of the biome registry to the listeners of {@link #BOOTSTRAP_BIOMES}; the data
 * packs fill the registry.
 */
public class BiomeManagerImpl {
    public static final EventImpl<OnBootstrapRegistry<Biome>> BOOTSTRAP_BIOMES = new EventImpl<>("BOOTSTRAP_BIOMES");

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Both entrypoints call this, so repeated calls do nothing.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.addBootstrap(Registries.BIOME, BiomeManagerImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<Biome> context) {
        BOOTSTRAP_BIOMES.emit(c -> c.bootstrap(context));
    }
}
