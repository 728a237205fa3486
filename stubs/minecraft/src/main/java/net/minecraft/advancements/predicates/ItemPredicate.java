// Stand-in for Minecraft (not served from Maven Central): a test on an item stack: its items or item tag, count, component values
// and component predicates (enchantments among them), kept as its JSON; test reads the parts against the built-in registries.
package net.minecraft.advancements.predicates;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootJson;

public record ItemPredicate(JsonObject json) implements LootJson, Predicate<ItemStack> {
    /**
     * Any JSON object is accepted as it stands; Minecraft's codec decodes the items, count and
     * components at once, so here a part that does not decode fails only later, in test or items.
     */
    public static final Codec<ItemPredicate> CODEC = ExtraCodecs.JSON.comapFlatMap(
            json -> json.isJsonObject() ? DataResult.success(new ItemPredicate(json.getAsJsonObject()))
                    : DataResult.error(() -> "Not an item predicate: " + json),
            ItemPredicate::json);
    private static final Codec<Parts> PARTS = RecordCodecBuilder.create(i -> i.group(
            RegistryCodecs.holderSet(Registries.ITEM).optionalFieldOf("items").forGetter(Parts::items),
            MinMaxBounds.Ints.CODEC.optionalFieldOf("count", MinMaxBounds.Ints.ANY).forGetter(Parts::count),
            DataComponentMatchers.CODEC.forGetter(Parts::components)
    ).apply(i, Parts::new));

    private record Parts(Optional<HolderSet<Item>> items, MinMaxBounds.Ints count, DataComponentMatchers components) {
    }

    public ItemPredicate(Optional<HolderSet<Item>> items, MinMaxBounds.Ints count, DataComponentMatchers components) {
        this(PARTS.encodeStart(ops(), new Parts(items, count, components)).getOrThrow().getAsJsonObject());
    }

    private static RegistryOps<JsonElement> ops() {
        return RegistryOps.create(JsonOps.INSTANCE, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }

    private Parts parts() {
        return PARTS.parse(ops(), json).getOrThrow(IllegalStateException::new);
    }

    public Optional<HolderSet<Item>> items() {
        return parts().items();
    }

    @Override
    public boolean test(ItemStack stack) {
        // Each call decodes the stored JSON against the built-in registries and throws
        // IllegalStateException if it does not parse; Minecraft's predicate holds its decoded
        // parts and tests them directly.
        Parts parts = parts();
        return parts.items().map(stack::is).orElse(true) && parts.count().matches(stack.getCount()) && parts.components().test(stack);
    }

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
