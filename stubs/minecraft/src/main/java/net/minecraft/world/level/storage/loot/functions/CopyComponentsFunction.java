// Stand-in for Minecraft (not served from Maven Central): the function copying components of the broken block's block entity onto the drop.
package net.minecraft.world.level.storage.loot.functions;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootJson;

public final class CopyComponentsFunction {
    private CopyComponentsFunction() {
    }

    public static LootItemFunction.Conditional copyComponentsFromBlockEntity(List<Identifier> components) {
        JsonObject json = LootJson.typed("function", "minecraft:copy_components");
        json.addProperty("source", "block_entity");
        JsonArray include = new JsonArray();
        components.forEach(c -> include.add(c.toString()));
        json.add("include", include);
        return new LootItemFunction.Conditional(json);
    }
}
