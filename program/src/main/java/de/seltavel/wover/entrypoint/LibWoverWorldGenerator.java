/*
 * Initializes the world generator module. Outside the client it suggests the wover world preset as
 * the default. It then loads the preset registry class and initializes the End biome helper, biome
 * data, biome source manager and chunk generator classes in that order. Last, it registers the
 * preview chunk export command.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.generator.api.preset.WorldPresets;
import de.seltavel.wover.generator.impl.biomesource.BiomeSourceManagerImpl;
import de.seltavel.wover.generator.impl.biomesource.WoverBiomeDataImpl;
import de.seltavel.wover.generator.impl.biomesource.end.TheEndBiomesHelper;
import de.seltavel.wover.generator.impl.chunkgenerator.ChunkGeneratorManagerImpl;
import de.seltavel.wover.generator.impl.chunkgenerator.WoverChunkGeneratorImpl;
import de.seltavel.wover.generator.impl.preset.PresetRegistryImpl;
import de.seltavel.wover.generator.impl.preview.PreviewChunkExport;
import de.seltavel.wover.preset.api.WorldPresetManager;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;
import de.seltavel.wunderlib.loader.api.event.CommandRegistrationCallback;

public class LibWoverWorldGenerator implements WunderInitializer {
    public static final ModCore C = ModCore.create("wover-generator", "wover");

    @Override
    public void onInitialize() {
        // The preset suggestion is made only when ModCore.isClient() is false, and 2000 is passed
        // with it as given.
        if (!ModCore.isClient()) WorldPresetManager.suggestDefault(
                WorldPresets.WOVER_WORLD,
                2000
        );
        PresetRegistryImpl.ensureStaticallyLoaded();

        TheEndBiomesHelper.initialize();
        WoverBiomeDataImpl.initialize();
        BiomeSourceManagerImpl.initialize();
        ChunkGeneratorManagerImpl.initialize();
        WoverChunkGeneratorImpl.initialize();


        // The callback ignores the registry access and the dedicated flag, and hands each
        // dispatcher it receives to PreviewChunkExport.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, dedicated) ->
                PreviewChunkExport.register(dispatcher)
        );
    }


}
