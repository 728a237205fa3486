package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.recipe.api.BlockRecipeFactory;

import java.util.Optional;

/**
 * Provides the recipe of a classified block.
 */
public interface ClassifiedRecipeSource {
    Optional<BlockRecipeFactory> recipe();
}
