/*
 * Generates block loot tables for a chosen set of blocks by handing the work to LootOutputTrait
 * with a filter built from the given predicate.
 */
package de.seltavel.wover.block.impl.classify;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.provider.WoverLootTableProvider;
import de.seltavel.wover.loot.api.LootLookupProvider;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

import org.jetbrains.annotations.NotNull;

public class PackBlockTraitLootProvider extends WoverLootTableProvider {
    private final Predicate<Block> blocks;

    public PackBlockTraitLootProvider(
            ModCore modCore, String name,
            Predicate<Block> blocks) {
        super(modCore, name, LootContextParamSets.BLOCK);
        this.blocks = blocks;
    }

    /**
     * The filter ignores its first argument and tests only the block, so which blocks get loot
     * tables depends solely on the predicate passed to the constructor. The registry lookup is
     * wrapped in a LootLookupProvider for the shared bootstrap.
     */
    @Override protected void boostrap(HolderLookup.@NotNull Provider lookup, @NotNull BiConsumer<ResourceKey<LootTable>, LootTable.Builder> biConsumer) {
        LootOutputTrait.bootstrapLootTables(modCore, new LootLookupProvider(lookup), biConsumer, (k, b) -> blocks.test(b));
    }
}
