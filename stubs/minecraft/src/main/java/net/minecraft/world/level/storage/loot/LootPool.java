// Stand-in for Minecraft (not served from Maven Central): one pool of a loot table: rolls, entries, conditions and functions.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

public final class LootPool implements LootJson {
    private final JsonObject json;

    private LootPool(JsonObject json) {
        this.json = json;
    }

    @Override
    public JsonObject json() {
        return json;
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public static final class Builder implements LootItemCondition.ConditionUserBuilder<Builder> {
        private ContextIntProvider rolls = ContextIntProviders.exactly(1);
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        /**
         * No method here fills this list, as the stub lacks the pool builder's apply that
         * Minecraft has, so built pools never carry functions.
         */
        private final List<LootItemFunction> functions = new ArrayList<>();

        public Builder setRolls(ContextIntProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        @Override
        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public LootPool build() {
            JsonObject json = new JsonObject();
            json.add("rolls", rolls.json());
            LootJson.addAll(json, "entries", entries);
            LootItemCondition.addAll(json, conditions);
            LootJson.addAll(json, "functions", functions);
            return new LootPool(json);
        }
    }
}
