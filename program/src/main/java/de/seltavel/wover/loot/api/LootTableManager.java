package de.seltavel.wover.loot.api;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;

/** Where loot tables live. */
public final class LootTableManager {
    private LootTableManager() {
    }

    /** The key of a block's own loot table: {@code <namespace>:blocks/<path>}. */
    public static ResourceKey<LootTable> getBlockLootTableKey(ResourceKey<Block> block) {
        return ResourceKey.create(Registries.LOOT_TABLE, block.identifier().withPrefix("blocks/"));
    }
}
