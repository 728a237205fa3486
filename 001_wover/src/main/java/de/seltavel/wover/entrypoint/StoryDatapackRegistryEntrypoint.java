/*
 * Runs the initializers of the five story datapack registries from their own entrypoint.
 * LibWoverStory.onInitialize makes the same five calls.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.core.api.registry.DatapackRegistryEntrypoint;
import de.seltavel.wover.story.impl.BeautyRuleSetsImpl;
import de.seltavel.wover.story.impl.DialogRegistryImpl;
import de.seltavel.wover.story.impl.NpcRegistryImpl;
import de.seltavel.wover.story.impl.QuestRegistryImpl;
import de.seltavel.wover.story.impl.TradeTableRegistryImpl;

/**
 * Registers the Story datapack registries.
 */
public class StoryDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        // Same order as the matching calls in LibWoverStory.onInitialize.
        DialogRegistryImpl.initialize();
        NpcRegistryImpl.initialize();
        QuestRegistryImpl.initialize();
        TradeTableRegistryImpl.initialize();
        BeautyRuleSetsImpl.initialize();
    }
}
