// Stand-in for Minecraft (not served from Maven Central): the condition on the broken block's state.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;

import net.minecraft.advancements.predicates.StatePropertiesPredicate;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootJson;

public final class MatchBlock {
    private MatchBlock() {
    }

    public static LootItemCondition.Builder blockMatches(HolderGetter<Block> blocks, Block block, StatePropertiesPredicate.Builder properties) {
        return () -> {
            JsonObject json = LootJson.typed("condition", "minecraft:block_state_property");
            json.addProperty("block", BuiltInRegistries.BLOCK.getKey(block).toString());
            json.add("properties", properties.build().json());
            return LootItemCondition.of(json);
        };
    }
}
