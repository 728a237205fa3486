package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.BeautyRuleSetKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/**
 * Key factories for beauty rule sets.
 */
public final class BeautyRuleSetKeys {

    /** The key of the default rule set. */
    public static final BeautyRuleSetKey DEFAULT = BeautyRuleSetKeys.set(BeautyRuleSets.DEFAULT_ID);

    /**
     * Static factories only.
     */
    private BeautyRuleSetKeys() {
    }

    /** A key for that id in the registry. Building a key does not prove such a set exists. */
    public static BeautyRuleSetKey set(Identifier id) {
        // Only wraps the registry key; nothing is looked up.
        return new BeautyRuleSetKeyImpl(BeautyRuleSets.key(id));
    }

    /**
     * A key for a path in the namespace of the given mod.
     */
    public static BeautyRuleSetKey set(ModCore modCore, String path) {
        // The id's namespace comes from modCore.
        return BeautyRuleSetKeys.set(modCore.id(path));
    }
}
