/*
 * Builds NpcKey handles: each call wraps the registry key that NpcRegistry.createKey makes for an
 * id in a new NpcKeyImpl.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.NpcKeyImpl;

import net.minecraft.resources.Identifier;

public class NpcKeys {
	private NpcKeys() {
	}

	public static NpcKey npc(Identifier id) {
		return new NpcKeyImpl(NpcRegistry.createKey(id));
	}

	/**
	 * Lets the mod form the id from the name, then takes the Identifier path.
	 */
	public static NpcKey npc(ModCore mod, String name) {
		return npc(mod.id(name));
	}
}
