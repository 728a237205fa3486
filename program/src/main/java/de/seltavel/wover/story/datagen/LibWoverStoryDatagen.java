/*
 * Sets up data generation for the story module by adding one registry provider,
 * BeautyDefaultProvider, to the global pack; that provider writes the default home beauty rule
 * set.
 */
package de.seltavel.wover.story.datagen;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.PackBuilder;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.entrypoint.LibWoverStory;

public class LibWoverStoryDatagen extends WoverDataGenEntryPoint {
    @Override
    protected void onInitializeProviders(PackBuilder globalPack) {
        // The global pack gets only the home beauty rule provider.
        globalPack.addRegistryProvider(BeautyDefaultProvider::new);
    }

    @Override
    protected ModCore modCore() {
        return LibWoverStory.C;
    }
}
