// Stand-in for Minecraft (not served from Maven Central): a test on an item stack: its items or item tag, and its enchantments.
package net.minecraft.advancements.predicates;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootJson;

public record ItemPredicate(JsonObject json) implements LootJson {
    public static final class Builder {
        private final JsonObject json = new JsonObject();

        public static Builder item() {
            return new Builder();
        }

        public Builder of(HolderGetter<Item> items, ItemLike... values) {
            if (values.length == 1) {
                json.addProperty("items", BuiltInRegistries.ITEM.getKey(values[0].asItem()).toString());
            } else {
                JsonArray list = new JsonArray();
                for (ItemLike value : values) list.add(BuiltInRegistries.ITEM.getKey(value.asItem()).toString());
                json.add("items", list);
            }
            return this;
        }

        public Builder of(HolderGetter<Item> items, TagKey<Item> tag) {
            json.addProperty("items", "#" + tag.location());
            return this;
        }

        /** Requires the enchantment at level 1 or more. */
        public Builder withEnchantment(String enchantment) {
            JsonObject level = new JsonObject();
            level.addProperty("min", 1);
            JsonObject entry = new JsonObject();
            entry.addProperty("enchantments", enchantment);
            entry.add("levels", level);
            JsonArray list = new JsonArray();
            list.add(entry);
            JsonObject predicates = new JsonObject();
            predicates.add("minecraft:enchantments", list);
            json.add("predicates", predicates);
            return this;
        }

        public ItemPredicate build() {
            return new ItemPredicate(json.deepCopy());
        }
    }
}
