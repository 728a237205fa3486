/*
 * Binds the shared registry-content provider to the dialog registry. It adds a validation hook
 * that passes the written dialog keys to the story validation, limited to this mod's namespace.
 */
package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverRegistryContentProvider;
import de.seltavel.wover.story.api.DialogDefinition;
import de.seltavel.wover.story.api.DialogRegistry;
import de.seltavel.wover.story.impl.StoryValidation;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

/**
 * Registers all {@link DialogDefinition DialogDefinitions} of a namespace.
 * <p>
 * Fails when the written dialogs contain dangling references.
 */
public abstract class WoverDialogProvider extends WoverRegistryContentProvider<DialogDefinition> {

    /**
     * Subclasses choose only the title, because the registry is fixed here.
     */
    public WoverDialogProvider(ModCore modCore, String title) {
        super(modCore, title, DialogRegistry.DIALOG_REGISTRY);
    }

    @Override
    protected void validateContent(
            HolderLookup.Provider registries,
            List<ResourceKey<DialogDefinition>> content
    ) {
        // The full registries lookup, the inherited registryKey, the written keys and this mod's
        // namespace go to the same check the NPC and quest providers call.
        StoryValidation.failOnDangling(registries, registryKey, content, modCore.namespace);
    }
}
