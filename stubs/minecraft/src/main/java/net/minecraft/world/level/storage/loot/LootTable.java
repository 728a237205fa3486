// Stand-in for Minecraft (not served from Maven Central): a loot table: its type, pools, functions and random sequence, kept as its JSON; built by a Builder and written by DIRECT_CODEC. Rolls yield nothing.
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

    public static final Codec<net.minecraft.resources.ResourceKey<LootTable>> KEY_CODEC =
            net.minecraft.resources.ResourceKey.codec(net.minecraft.core.registries.Registries.LOOT_TABLE);

    private final JsonObject json;

    private LootTable(JsonObject json) {
        this.json = json;
    }

    /** The stacks one roll of the table yields. The stand-in does not evaluate tables: a roll yields nothing. */
    public List<net.minecraft.world.item.ItemStack> getRandomItems(LootParams params, net.minecraft.util.RandomSource random) {
        return List.of();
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
