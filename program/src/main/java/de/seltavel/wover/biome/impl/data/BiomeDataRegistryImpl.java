/*
 * Creates the datapack registry of BiomeData, decoded through BiomeData's dispatch codec. Its
 * bootstrap is handed on to the listeners of BOOTSTRAP_BIOME_DATA.
 */
package de.seltavel.wover.biome.impl.data;

import de.seltavel.wover.biome.api.data.BiomeData;
import de.seltavel.wover.entrypoint.LibWoverBiome;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.core.Registry;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The datapack registry of {@link BiomeData}, by biome.
 */
public class BiomeDataRegistryImpl {
    public static final ResourceKey<Registry<BiomeData>> BIOME_DATA_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverBiome.C.id("wover/biome_data"));
    public static final EventImpl<OnBootstrapRegistry<BiomeData>> BOOTSTRAP_BIOME_DATA = new EventImpl<>("BOOTSTRAP_BIOME_DATA");

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // The flag turns repeated initialize calls into no-ops, so the registry is registered only
        // once.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(BIOME_DATA_REGISTRY, BiomeData.CODEC, BiomeDataRegistryImpl::onBootstrap);
    }

    private static void onBootstrap(BootstrapContext<BiomeData> context) {
        // Every listener gets the same bootstrap context, in the order the event emits to them.
        BOOTSTRAP_BIOME_DATA.emit(c -> c.bootstrap(context));
    }
}
