/*
 * Static factories for companion keys. The path overload resolves its id through the mod core and
 * hands it to the identifier overload, which wraps a newly created registry key.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.NpcCompanionKeyImpl;

import net.minecraft.resources.Identifier;

public class NpcCompanionKeys {
    private NpcCompanionKeys() {}

    /** Two characters, one leads, the other keeps up, see {@link NpcCompanionDefinition}. */
    public static NpcCompanionKey npcCompanion(Identifier id) {
        // The registry creates the key and the impl wraps it.
        return new NpcCompanionKeyImpl(NpcCompanionRegistry.createKey(id));
    }

    public static NpcCompanionKey npcCompanion(ModCore modCore, String path) {
        return npcCompanion(modCore.id(path));
    }
}
