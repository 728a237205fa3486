package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcSpeechKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/** Convenience access to {@link NpcSpeechKey}s. */
public class NpcSpeechKeys {
    private NpcSpeechKeys() {}

    /** Creates a speech key from a datapack file id, e.g. {@code mycreator/wover/npc_speech/miller/grumpy}. */
    public static NpcSpeechKey npcSpeech(Identifier id) {
        // Wraps the plain registry key in the NpcSpeechKey type the story API hands around.
        return new NpcSpeechKeyImpl(NpcSpeechRegistry.createKey(id));
    }

    /** Mod-namespaced variant: {@code npcSpeech(MY_MOD, "miller/grumpy")}. */
    public static NpcSpeechKey npcSpeech(ModCore modCore, String path) {
        // Delegates so both overloads build keys the same way.
        return npcSpeech(modCore.id(path));
    }
}
