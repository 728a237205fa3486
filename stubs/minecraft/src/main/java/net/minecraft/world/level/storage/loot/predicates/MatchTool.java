// Stand-in for Minecraft (not served from Maven Central): the condition on the tool that breaks the block.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;

import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.world.level.storage.loot.LootJson;

public final class MatchTool {
    private MatchTool() {
    }

    public static LootItemCondition.Builder toolMatches(ItemPredicate.Builder predicate) {
        return () -> {
            JsonObject json = LootJson.typed("condition", "minecraft:match_tool");
            json.add("predicate", predicate.build().json());
            return LootItemCondition.of(json);
        };
    }
}
