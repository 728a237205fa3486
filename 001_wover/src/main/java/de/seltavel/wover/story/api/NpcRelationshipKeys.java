/*
 * Builds NpcRelationshipKey handles by wrapping the registry key from
 * NpcRelationshipRegistry.createKey in NpcRelationshipKeyImpl; the ModCore overload first turns
 * the path into an Identifier with modCore.id.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.NpcRelationshipKeyImpl;

import net.minecraft.resources.Identifier;

public class NpcRelationshipKeys {
    private NpcRelationshipKeys() {
        // Utility class
    }

    public static NpcRelationshipKey npcRelationship(Identifier id) {
        return new NpcRelationshipKeyImpl(NpcRelationshipRegistry.createKey(id));
    }

    public static NpcRelationshipKey npcRelationship(ModCore modCore, String path) {
        return NpcRelationshipKeys.npcRelationship(modCore.id(path));
    }
}
