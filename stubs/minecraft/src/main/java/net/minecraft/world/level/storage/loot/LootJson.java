// Stand-in for Minecraft (not served from Maven Central): how the stand-in keeps the parts of a loot table (pools, entries, conditions, functions, numbers): as their JSON.
package net.minecraft.world.level.storage.loot;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public interface LootJson {
    JsonElement json();

    /** An object whose first property is the given type key. */
    static JsonObject typed(String key, String type) {
        JsonObject json = new JsonObject();
        json.addProperty(key, type);
        return json;
    }

    /** Adds the parts under {@code name}, when there are any. */
    static void addAll(JsonObject json, String name, List<? extends LootJson> parts) {
        if (parts.isEmpty()) return;
        JsonArray array = new JsonArray();
        parts.forEach(p -> array.add(p.json()));
        json.add(name, array);
    }
}
