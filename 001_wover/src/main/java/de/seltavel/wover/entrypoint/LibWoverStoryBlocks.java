package de.seltavel.wover.entrypoint;

import de.seltavel.wover.block.api.classify.WoverBlocksEntrypoint;
import de.seltavel.wover.story.api.StoryKinds;
import de.seltavel.wover.story.impl.block.StoryBlocks;
import de.seltavel.wover.story.impl.kind.AltarTrait;
import de.seltavel.wover.story.impl.kind.VesselEntityTrait;

import java.util.Objects;

/**
 * Wover Blocks integration for Lib Wover: Story. Registers the
 * {@code StoryBlocks} and their block-entity behavior traits.
 */
public class LibWoverStoryBlocks implements WoverBlocksEntrypoint {
    @Override
    public void registerClassification() {
        //force-load the Story kinds, then the blocks, then the traits
        StoryKinds.ensureLoaded();
        StoryBlocks.initialize();
        // A bare field read is not a valid Java statement. Wrapping it makes the read legal, runs
        // the trait's class initializer and fails fast if TYPE is null.
        Objects.requireNonNull(VesselEntityTrait.TYPE);
        Objects.requireNonNull(AltarTrait.TYPE);
    }
}
