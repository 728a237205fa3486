// Stand-in for Minecraft (not served from Maven Central): a loot table: its type, pools, functions and random sequence, kept as its JSON; built by a Builder and written by DIRECT_CODEC.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonObject());

    public static final Codec<LootTable> DIRECT_CODEC = ExtraCodecs.JSON.comapFlatMap(
            json -> json.isJsonObject() ? DataResult.success(new LootTable(json.getAsJsonObject()))
                    : DataResult.error(() -> "Not a loot table: " + json),
            table -> table.json);

    private final JsonObject json;

    private LootTable(JsonObject json) {
        this.json = json;
    }

    public static Builder lootTable() {
        return new Builder();
    }

    public static final class Builder {
        private final List<LootPool> pools = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();
        private ContextKeySet paramSet;

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        public Builder setParamSet(ContextKeySet paramSet) {
            this.paramSet = paramSet;
            return this;
        }

        public LootTable build() {
            JsonObject json = new JsonObject();
            if (paramSet != null) json.addProperty("type", LootContextParamSets.name(paramSet));
            LootJson.addAll(json, "pools", pools);
            LootJson.addAll(json, "functions", functions);
            return new LootTable(json);
        }
    }
}
