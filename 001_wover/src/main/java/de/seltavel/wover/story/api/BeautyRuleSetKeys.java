package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.BeautyRuleSetKeyImpl;

import net.minecraft.resources.Identifier;

/// Access to registered rule sets.
///
/// @see BeautyRuleSet
/// @see BeautyRuleSetKey
@SuppressWarnings("unused")
public final class BeautyRuleSetKeys {

    /**
     * Holds only static members; no instances.
     */
    private BeautyRuleSetKeys() {}


    /// The default [BeautyRuleSet] of {@link BeautyRuleSets#DEFAULT_ID}.
    public static final BeautyRuleSetKey DEFAULT = set(BeautyRuleSets.DEFAULT_ID);

    /// A key for the [BeautyRuleSet] with this id.
    public static BeautyRuleSetKey set(Identifier id) {
        // Each call wraps a new key; nothing is cached, and whether the set is registered is not
        // checked.
        return new BeautyRuleSetKeyImpl(BeautyRuleSets.key(id));
    }

    /// A key for the [BeautyRuleSet] at `path` in the namespace of the mod.
    public static BeautyRuleSetKey set(ModCore modCore, String path) {
        // `path` is placed in the namespace of `modCore`.
        return set(modCore.id(path));
    }
}
