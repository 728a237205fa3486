package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.NpcTradeKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

/** Convenience access to {@link NpcTradeKey}s. */
public class NpcTradeKeys {
    private NpcTradeKeys() {}

    /** Creates a trade key from a datapack file id, e.g. {@code mycreator/wover/npc_trade/millers_deal}. */
    public static NpcTradeKey npcTrade(Identifier id) {
        return new NpcTradeKeyImpl(NpcTradeRegistry.createKey(id));
    }

    /** Mod-namespaced variant: {@code npcTrade(MY_MOD, "millers_deal")}. */
    public static NpcTradeKey npcTrade(ModCore modCore, String path) {
        return npcTrade(modCore.id(path));
    }
}
