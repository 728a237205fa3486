// Stand-in for Minecraft (not served from Maven Central): the function setting the count of dropped items.
package net.minecraft.world.level.storage.loot.functions;

import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.LootJson;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;

public final class SetItemCountFunction {
    private SetItemCountFunction() {
    }

    public static LootItemFunction.Conditional setCount(ContextIntProvider count) {
        JsonObject json = LootJson.typed("function", "minecraft:set_count");
        json.add("count", count.json());
        json.addProperty("add", false);
        return new LootItemFunction.Conditional(json);
    }
}
