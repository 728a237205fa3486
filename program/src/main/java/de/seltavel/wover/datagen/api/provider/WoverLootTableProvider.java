/*
 * Turns the loot table builders that a subclass hands over into JSON files, once the registry
 * lookup future has completed. Each builder receives the provider's parameter set and is built
 * right away. The built tables go into an insertion-ordered map keyed by resource key, and a
 * second table under the same key fails the run. Saving starts only after boostrap returns. Each
 * file's namespace comes from its key rather than from modCore, so one provider may write into
 * several namespaces.
 */
package de.seltavel.wover.datagen.api.provider;

import com.mojang.serialization.JsonOps;

import de.seltavel.wover.datagen.api.WoverDataProvider;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.context.ContextKeySet;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Writes the loot tables {@link #boostrap} makes, each under {@code data/<namespace>/loot_table/<path>.json},
 * checked against the given parameter set.
 */
public abstract class WoverLootTableProvider implements WoverDataProvider<DataProvider> {
    protected final ModCore modCore;
    private final String name;
    /**
     * Applied to every builder before it is built, so each table is checked against this one set
     * of context parameters.
     */
    private final ContextKeySet paramSet;

    protected WoverLootTableProvider(ModCore modCore, String name, ContextKeySet paramSet) {
        this.modCore = modCore;
        this.name = name;
        this.paramSet = paramSet;
    }

    /** Hands every loot table of this provider to the consumer. */
    protected abstract void boostrap(HolderLookup.Provider lookup, BiConsumer<ResourceKey<LootTable>, LootTable.Builder> biConsumer);

    @Override
    public DataProvider getProvider(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        return new DataProvider() {
            @Override
            public CompletableFuture<?> run(CachedOutput writer) {
                // Everything below runs once the lookup is ready, and boostrap receives that
                // lookup so tables can refer to registry entries. Any exception thrown in here
                // completes the returned future exceptionally, which fails the run.
                return registriesFuture.thenCompose(lookup -> {
                    Map<ResourceKey<LootTable>, LootTable> tables = new LinkedHashMap<>();
                    boostrap(lookup, (key, builder) -> {
                        // The parameter set has to be set before build, because build makes the
                        // finished table with it. A non-null result from putIfAbsent means the key
                        // was already taken.
                        if (tables.putIfAbsent(key, builder.setParamSet(paramSet).build()) != null) {
                            throw new IllegalStateException("Duplicate loot table " + key.identifier());
                        }
                    });
                    List<CompletableFuture<?>> written = new ArrayList<>();
                    // getOrThrow fails the run when a table can't be encoded. For example, the key
                    // minecraft:blocks/stone is saved to
                    // data/minecraft/loot_table/blocks/stone.json.
                    tables.forEach((key, table) -> written.add(DataProvider.saveStable(writer,
                            LootTable.DIRECT_CODEC.encodeStart(JsonOps.INSTANCE, table).getOrThrow(),
                            output.getOutputFolder().resolve("data").resolve(key.identifier().getNamespace())
                                    .resolve("loot_table").resolve(key.identifier().getPath() + ".json"))));
                    return CompletableFuture.allOf(written.toArray(CompletableFuture[]::new));
                });
            }

            @Override
            public String getName() {
                // The name passed to the constructor, followed by the namespace so the same
                // provider class can be told apart across mods.
                return name + " (" + modCore.namespace + ")";
            }
        };
    }
}
