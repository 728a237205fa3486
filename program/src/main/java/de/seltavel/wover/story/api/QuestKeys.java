/*
 * Builds quest keys by wrapping the registry key from QuestRegistry.createKey in QuestKeyImpl. The
 * ModCore overload first turns the path into an Identifier via mod.id.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.QuestKeyImpl;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.Identifier;

public class QuestKeys {
    private QuestKeys() {
    }

    public static QuestKey quest(Identifier id) {
        return new QuestKeyImpl(QuestRegistry.createKey(id));
    }

    public static QuestKey quest(ModCore mod, String path) {
        return quest(mod.id(path));
    }
}
