// Stand-in for Minecraft (not served from Maven Central): an entry of a loot pool, and its builders.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.LootJson;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface LootPoolEntryContainer extends LootJson {
    /** Collects the entry's conditions and functions. */
    abstract class Builder<T extends Builder<T>> implements LootItemCondition.ConditionUserBuilder<T> {
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();

        protected abstract T getThis();

        protected abstract JsonObject body();

        @Override
        public T when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return getThis();
        }

        /**
         * Minecraft puts apply on singleton entry builders, not composite ones like alternatives;
         * here every entry builder has it.
         */
        public T apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return getThis();
        }

        public LootPoolEntryContainer build() {
            JsonObject json = body();
            LootItemCondition.addAll(json, conditions);
            LootJson.addAll(json, "functions", functions);
            return () -> json;
        }
    }
}
