// Stand-in for Minecraft (not served from Maven Central): a function applied to dropped items, and its builders.
package net.minecraft.world.level.storage.loot.functions;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.LootJson;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface LootItemFunction extends LootJson {
    interface Builder {
        LootItemFunction build();
    }

    /** A function builder that takes conditions. */
    class Conditional implements Builder, LootItemCondition.ConditionUserBuilder<Conditional> {
        private final JsonObject json;
        private final List<LootItemCondition> conditions = new ArrayList<>();

        public Conditional(JsonObject json) {
            this.json = json;
        }

        @Override
        public Conditional when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        @Override
        public LootItemFunction build() {
            JsonObject out = json.deepCopy();
            LootItemCondition.addAll(out, conditions);
            return () -> out;
        }
    }
}
