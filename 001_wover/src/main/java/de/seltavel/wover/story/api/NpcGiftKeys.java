/*
 * Builds NpcGiftKey handles by wrapping the registry key from NpcGiftRegistry.createKey in
 * NpcGiftKeyImpl; the ModCore overload first turns the path into an Identifier with modCore.id.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.NpcGiftKeyImpl;

import net.minecraft.resources.Identifier;

public class NpcGiftKeys {
    private NpcGiftKeys() {
        // Utility class
    }

    public static NpcGiftKey npcGift(Identifier id) {
        return new NpcGiftKeyImpl(NpcGiftRegistry.createKey(id));
    }

    public static NpcGiftKey npcGift(ModCore modCore, String path) {
        return NpcGiftKeys.npcGift(modCore.id(path));
    }
}
