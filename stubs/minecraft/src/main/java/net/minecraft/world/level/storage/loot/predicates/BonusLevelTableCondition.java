// Stand-in for Minecraft (not served from Maven Central): the condition that passes with a chance by the level of an enchantment.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.LootJson;

public final class BonusLevelTableCondition {
    private BonusLevelTableCondition() {
    }

    public static LootItemCondition.Builder bonusLevelFlatChance(String enchantment, float... chances) {
        return () -> {
            JsonObject json = LootJson.typed("condition", "minecraft:table_bonus");
            json.addProperty("enchantment", enchantment);
            JsonArray list = new JsonArray();
            for (float chance : chances) list.add(chance);
            json.add("chances", list);
            return LootItemCondition.of(json);
        };
    }
}
