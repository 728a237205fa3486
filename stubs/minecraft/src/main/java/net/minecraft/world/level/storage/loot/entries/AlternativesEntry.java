// Stand-in for Minecraft (not served from Maven Central): the loot entry that drops the first of its children whose conditions pass.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.world.level.storage.loot.LootJson;

public final class AlternativesEntry {
    private AlternativesEntry() {
    }

    public static Builder alternatives(LootPoolEntryContainer.Builder<?>... children) {
        return new Builder(children);
    }

    /**
     * Unlike Minecraft's alternatives builder, this one inherits apply, so it takes functions, and
     * lacks otherwise for adding children.
     */
    public static final class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final LootPoolEntryContainer.Builder<?>[] children;

        private Builder(LootPoolEntryContainer.Builder<?>[] children) {
            this.children = children;
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        protected JsonObject body() {
            JsonObject json = LootJson.typed("type", "minecraft:alternatives");
            JsonArray list = new JsonArray();
            for (LootPoolEntryContainer.Builder<?> child : children) list.add(child.build().json());
            json.add("children", list);
            return json;
        }
    }
}
