// Stand-in for Minecraft (not served from Maven Central): a condition of a loot pool or entry, and its builders.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.LootJson;

public interface LootItemCondition extends LootJson {
    /** Builds one condition. */
    interface Builder {
        LootItemCondition build();

        default Builder invert() {
            Builder self = this;
            return () -> of(withTerm("minecraft:inverted", "term", self.build().json()));
        }

        default Builder or(Builder other) {
            Builder self = this;
            return () -> {
                JsonArray terms = new JsonArray();
                terms.add(self.build().json());
                terms.add(other.build().json());
                return of(withTerm("minecraft:any_of", "terms", terms));
            };
        }
    }

    /** A condition kept as its JSON. */
    static LootItemCondition of(JsonObject json) {
        return () -> json;
    }

    private static JsonObject withTerm(String type, String name, JsonElement term) {
        JsonObject json = LootJson.typed("condition", type);
        json.add(name, term);
        return json;
    }

    /** Holds the conditions a builder collects with {@code when}. */
    interface ConditionUserBuilder<T> {
        T when(Builder condition);
    }

    static void addAll(JsonObject json, List<LootItemCondition> conditions) {
        LootJson.addAll(json, "conditions", conditions);
    }
}
