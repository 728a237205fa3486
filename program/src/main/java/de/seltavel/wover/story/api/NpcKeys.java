package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/** Convenience access to {@link NpcKey}s. */
public class NpcKeys {
    private NpcKeys() {}

    /** Creates an NPC key from a datapack file id, e.g. {@code mycreator/wover/npc/grumpy_miller}. */
    public static NpcKey npc(Identifier id) {
        // Wraps the plain registry key in the NpcKey type the story API hands around.
        return new NpcKeyImpl(NpcRegistry.createKey(id));
    }

    /** Mod-namespaced variant: {@code npc(MY_MOD, "grumpy_miller")}. */
    public static NpcKey npc(ModCore modCore, String path) {
        // Delegates so both overloads build keys the same way.
        return npc(modCore.id(path));
    }
}
