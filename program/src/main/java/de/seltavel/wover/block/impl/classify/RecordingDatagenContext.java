/*
 * Collects every datagen call into five public lists, one per kind of output, and does nothing
 * else: entries are appended in call order, with no checks and no merging, so a caller can run
 * code against it and read back afterwards what that code asked for.
 */
package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.DatagenContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;

/** A {@link DatagenContext} that only records what it is given. */
public final class RecordingDatagenContext implements DatagenContext {
    public final List<TagKey<Block>> blockTags = new ArrayList<>();
    public final List<TagKey<Item>> itemTags = new ArrayList<>();
    public final List<LootTable.Builder> lootTables = new ArrayList<>();
    public final List<Identifier> models = new ArrayList<>();
    public final List<Identifier> recipes = new ArrayList<>();

    @Override
    @SafeVarargs
    public final void addBlockTags(TagKey<Block>... tags) {
        // A varargs call with no tags adds nothing, and a tag passed twice is kept twice; the same
        // holds for the other lists.
        blockTags.addAll(Arrays.asList(tags));
    }

    @Override
    @SafeVarargs
    public final void addItemTags(TagKey<Item>... tags) {
        itemTags.addAll(Arrays.asList(tags));
    }

    @Override
    public void lootTable(LootTable.Builder table) {
        lootTables.add(table);
    }

    @Override
    public void model(Identifier modelId) {
        models.add(modelId);
    }

    @Override
    public void recipe(Identifier recipeId) {
        recipes.add(recipeId);
    }
}
