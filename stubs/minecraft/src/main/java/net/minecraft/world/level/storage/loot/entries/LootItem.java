// Stand-in for Minecraft (not served from Maven Central): the loot entry that drops one item.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootJson;

public final class LootItem {
    private LootItem() {
    }

    public static Builder lootTableItem(ItemLike item) {
        return new Builder(item);
    }

    /**
     * Unlike Minecraft's, this builder has no setWeight or setQuality, so entries carry neither.
     */
    public static final class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final ItemLike item;

        private Builder(ItemLike item) {
            this.item = item;
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        protected JsonObject body() {
            JsonObject json = LootJson.typed("type", "minecraft:item");
            json.addProperty("name", BuiltInRegistries.ITEM.getKey(item.asItem()).toString());
            return json;
        }
    }
}
