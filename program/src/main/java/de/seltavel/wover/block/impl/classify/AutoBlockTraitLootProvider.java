/*
 * Supplies block loot tables to a loot table data provider named "Block Trait Loot" that uses the
 * block loot context. bootstrap wraps the registry lookup as a LootLookupProvider and passes it to
 * LootOutputTrait, together with modCore and the output consumer.
 */
package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.datagen.api.WoverAutoProvider;
import de.seltavel.wover.datagen.api.provider.WoverLootTableProvider;
import de.seltavel.wover.loot.api.LootLookupProvider;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.function.BiConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

/** Emits the block loot tables of every block of the mod that carries a {@link LootOutputTrait}. */
public class AutoBlockTraitLootProvider extends WoverLootTableProvider implements WoverAutoProvider {
    public AutoBlockTraitLootProvider(ModCore modCore) {
        super(modCore, "Block Trait Loot", LootContextParamSets.BLOCK);
    }

    @Override
    protected void boostrap(HolderLookup.Provider lookup, BiConsumer<ResourceKey<LootTable>, LootTable.Builder> biConsumer) {
        // Every table that LootOutputTrait builds goes straight to biConsumer. This method adds no
        // tables of its own.
        LootOutputTrait.bootstrapLootTables(modCore, new LootLookupProvider(lookup), biConsumer);
    }
}
