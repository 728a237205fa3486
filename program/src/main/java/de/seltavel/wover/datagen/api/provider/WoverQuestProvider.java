/*
 * Binds the shared registry-content provider to the quest registry. It hands the written quest
 * keys, the registries lookup and the mod namespace to the story validation.
 */
package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverRegistryContentProvider;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.impl.StoryValidation;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

/**
 * Registers all {@link QuestDefinition QuestDefinitions} of a namespace.
 * <p>
 * Fails when the written quests contain dangling references.
 */
public abstract class WoverQuestProvider extends WoverRegistryContentProvider<QuestDefinition> {

    /**
     * Subclasses supply only the title, and the quest registry key reaches the superclass here.
     */
    public WoverQuestProvider(ModCore modCore, String title) {
        super(modCore, title, QuestRegistry.QUEST_REGISTRY);
    }

    @Override
    protected void validateContent(
            HolderLookup.Provider registries,
            List<ResourceKey<QuestDefinition>> content
    ) {
        // This is the same call the dialog and NPC providers make, and only the registry key
        // differs.
        StoryValidation.failOnDangling(registries, registryKey, content, modCore.namespace);
    }
}
