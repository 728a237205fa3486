/*
 * Callback that adds the recipes for one block, given its registry key, the block and a builder
 * context.
 */
package de.seltavel.wover.recipe.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

@FunctionalInterface
public interface BlockRecipeFactory {
    void buildRecipe(
            ResourceKey<Block> blockId,
            Block block,
            RecipeBuilder.Context context
    );
}
