/*
 * Binds the shared registry-content provider to the beauty rule set registry, with no validation
 * hook of its own.
 */
package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverRegistryContentProvider;
import de.seltavel.wover.story.api.BeautyRuleSet;
import de.seltavel.wover.story.api.BeautyRuleSets;

/** Registers all {@link BeautyRuleSet BeautyRuleSets} of a namespace. */
public abstract class WoverBeautyRuleSetProvider extends WoverRegistryContentProvider<BeautyRuleSet> {

    /**
     * Subclasses choose only the title, because the registry is fixed here.
     */
    public WoverBeautyRuleSetProvider(ModCore modCore, String title) {
        super(modCore, title, BeautyRuleSets.REGISTRY);
    }
}
