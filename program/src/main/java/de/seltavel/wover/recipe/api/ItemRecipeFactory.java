/*
 * Callback that adds the recipes for one item, given its registry key, the item and a builder
 * context.
 */
package de.seltavel.wover.recipe.api;

import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ItemRecipeFactory {
    void buildRecipe(
            ResourceKey<Item> id,
            Item item,
            RecipeBuilder.Context context
    );

    /**
     * Returns null outside data generation, so callers must accept a missing factory.
     */
    @Nullable
    static ItemRecipeFactory datagen(ItemRecipeFactory factory) {
        return ModCore.isDatagen() ? factory : null;
    }
}
