/*
 * Binds the shared registry-content provider to the NPC registry and checks the written NPC keys
 * with the dangling-reference check that the dialog and quest providers also use.
 */
package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverRegistryContentProvider;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.StoryValidation;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

/**
 * Registers all {@link NpcDefinition NpcDefinitions} of a namespace.
 * <p>
 * Fails when the written NPCs contain dangling references.
 */
public abstract class WoverNpcProvider extends WoverRegistryContentProvider<NpcDefinition> {

    /**
     * Subclasses choose only the title, because the registry is fixed here.
     */
    public WoverNpcProvider(ModCore modCore, String title) {
        super(modCore, title, NpcRegistry.NPC_REGISTRY);
    }

    @Override
    protected void validateContent(HolderLookup.Provider registries, List<ResourceKey<NpcDefinition>> content) {
        // The check is limited by the inherited registryKey and this mod's namespace.
        StoryValidation.failOnDangling(registries, registryKey, content, modCore.namespace);
    }
}
