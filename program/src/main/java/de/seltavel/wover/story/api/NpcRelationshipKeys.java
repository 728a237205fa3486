package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcRelationshipKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/** Convenience access to {@link NpcRelationshipKey}s. */
public class NpcRelationshipKeys {
    private NpcRelationshipKeys() {}

    /** Creates a relationship key from a datapack file id. */
    public static NpcRelationshipKey npcRelationship(Identifier id) {
        // Wraps the plain registry key in the NpcRelationshipKey type the story API hands around.
        return new NpcRelationshipKeyImpl(NpcRelationshipRegistry.createKey(id));
    }

    /** Mod-namespaced variant: {@code npcRelationship(MY_MOD, "alice_bob")}. */
    public static NpcRelationshipKey npcRelationship(ModCore modCore, String path) {
        // Delegates so both overloads build keys the same way.
        return npcRelationship(modCore.id(path));
    }
}
