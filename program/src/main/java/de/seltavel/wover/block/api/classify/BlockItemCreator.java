/*
 * Functional form of a block item factory: builds the item from the block, its optional wall
 * sibling and properties.
 */
package de.seltavel.wover.block.api.classify;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface BlockItemCreator {
    BlockItem create(Block block, @Nullable Block wallBlock, Item.Properties properties);
}
