// Stand-in for Minecraft (not served from Maven Central): the loot entry that rolls another loot table.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;

import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.LootJson;
import net.minecraft.world.level.storage.loot.LootTable;

public final class NestedLootTable {
    private NestedLootTable() {
    }

    public static Builder lootTableReference(Holder<LootTable> table) {
        return new Builder(table);
    }

    public static final class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Holder<LootTable> table;

        private Builder(Holder<LootTable> table) {
            this.table = table;
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        protected JsonObject body() {
            JsonObject json = LootJson.typed("type", "minecraft:loot_table");
            // A holder without a key makes orElseThrow throw; Minecraft's nested entry can also
            // hold an inline table.
            json.addProperty("value", table.unwrapKey().orElseThrow().identifier().toString());
            return json;
        }
    }
}
