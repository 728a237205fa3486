/*
 * Loads the story kinds, initializes the story blocks and forces the two trait types to load, all
 * during block classification.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.story.api.StoryKinds;
import de.seltavel.wover.story.impl.block.StoryBlocks;
import de.seltavel.wover.story.impl.kind.AltarTrait;
import de.seltavel.wover.story.impl.kind.VesselEntityTrait;
import de.seltavel.wover.block.api.classify.WoverBlocksEntrypoint;

import java.util.Objects;

public class LibWoverStoryBlocks implements WoverBlocksEntrypoint {
    @Override
    public void registerClassification() {
        StoryKinds.ensureLoaded();
        // StoryBlocks.initialize is also called from LibWoverStory.onInitialize.
        StoryBlocks.initialize();
        // Touch the trait types so they are loaded and registered.
        Objects.requireNonNull(VesselEntityTrait.TYPE);
        // requireNonNull throws a NullPointerException at once if either TYPE is still null here.
        Objects.requireNonNull(AltarTrait.TYPE);
    }
}
