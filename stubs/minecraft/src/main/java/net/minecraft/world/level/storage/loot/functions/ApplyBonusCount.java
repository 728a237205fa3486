// Stand-in for Minecraft (not served from Maven Central): the function that adds dropped items by the level of an enchantment.
package net.minecraft.world.level.storage.loot.functions;

import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.LootJson;

public final class ApplyBonusCount {
    private ApplyBonusCount() {
    }

    public static LootItemFunction.Conditional addOreBonusCount(String enchantment) {
        JsonObject json = LootJson.typed("function", "minecraft:apply_bonus");
        // Written as given, unchecked; Minecraft's method takes an enchantment holder rather than
        // a name.
        json.addProperty("enchantment", enchantment);
        json.addProperty("formula", "minecraft:ore_drops");
        return new LootItemFunction.Conditional(json);
    }

    public static LootItemFunction.Conditional addBonusBinomialDistributionCount(String enchantment, float probability, int extra) {
        JsonObject json = LootJson.typed("function", "minecraft:apply_bonus");
        json.addProperty("enchantment", enchantment);
        json.addProperty("formula", "minecraft:binomial_with_bonus_count");
        JsonObject parameters = new JsonObject();
        parameters.addProperty("extra", extra);
        parameters.addProperty("probability", probability);
        json.add("parameters", parameters);
        return new LootItemFunction.Conditional(json);
    }
}
