package de.seltavel.wover.block.api.classify;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Surface through which a block emits its datagen.
 * <p>
 * Each trait's {@link BlockTrait#datagen} runs against this surface.
 */
public interface DatagenContext {
    /**
     * A varargs parameter of a generic type; callers get an unchecked generic array creation
     * warning.
     */
    void addBlockTags(TagKey<Block>... tags);

    void addItemTags(TagKey<Item>... tags);

    void lootTable(LootTable.Builder table);

    void model(Identifier modelId);

    void recipe(Identifier recipeId);
}
