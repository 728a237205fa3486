// Stand-in for Minecraft (not served from Maven Central): a condition of a loot pool or entry, and its builders. A condition
// with a registered type (codec) is tested against a loot context and written through DIRECT_CODEC, as data names it by its
// "condition" type; the vanilla conditions that data generation builds are kept as their JSON and not tested.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;

import net.minecraft.world.level.storage.loot.LootJson;

public interface LootItemCondition extends LootJson, Predicate<LootContext> {
    Codec<LootItemCondition> DIRECT_CODEC = BuiltInRegistries.LOOT_CONDITION_TYPE.byNameCodec()
            .dispatch("condition", LootItemCondition::codec, codec -> codec);
    /** A condition written in place. */
    Codec<Holder<LootItemCondition>> CODEC = DIRECT_CODEC.xmap(Holder::direct, Holder::value);

    MapCodec<? extends LootItemCondition> codec();

    default Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of();
    }

    /** The condition as data writes it. */
    @Override
    default JsonElement json() {
        return DIRECT_CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow();
    }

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
        return new Kept(json);
    }

    /** A vanilla condition as data generation writes it; the stand-in neither decodes nor tests it. */
    record Kept(JsonElement json) implements LootItemCondition {
        @Override
        public MapCodec<? extends LootItemCondition> codec() {
            throw new UnsupportedOperationException("The condition " + json + " is kept as JSON");
        }

        @Override
        public boolean test(LootContext context) {
            throw new UnsupportedOperationException("The stand-in does not test the condition " + json);
        }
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
