/*
 * Wraps an optional BlockRecipeFactory, where a null factory means the block has no recipe. It
 * converts to and from data through a codec that accepts either the string none or a recipe
 * template.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.core.api.template.TemplateCall;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.recipe.api.BlockRecipeFactory;
import de.seltavel.wover.recipe.api.BlockRecipeTemplates;

import java.util.Objects;
import java.util.Optional;

/**
 * Declares the recipe template a block's recipe is made from. Encoded as
 * either the string {@code "none"} (no recipe) or a recipe template.
 */
public final class RecipeOutputTrait extends BlockTrait implements ClassifiedRecipeSource {
    /**
     * A trait made without data has no recipe.
     */
    public static final TraitType<RecipeOutputTrait> TYPE = Traits.datagenOnly(LibWoverSets.C, "recipe", () -> new RecipeOutputTrait(null));

    /**
     * Decoding accepts only the exact string none and fails on any other string; encoding ignores
     * the trait and always writes none.
     */
    private static final Codec<RecipeOutputTrait> NONE = Codec.STRING.flatXmap(
            s -> "none".equals(s) ? DataResult.success(new RecipeOutputTrait(null)) : DataResult.error(() -> "Expected \"none\" or a recipe template but got " + s),
            trait -> DataResult.success("none")
    );

    /**
     * Decoding tries NONE first, falls back to the template codec, then unwraps whichever side
     * succeeded. Encoding picks the left side when the recipe is null, so such a trait is written
     * as none. Otherwise it picks the right side, so a trait with a factory is written as its
     * template.
     */
    public static final Codec<RecipeOutputTrait> CODEC = Codec.either(
            NONE, BlockRecipeTemplates.CODEC.codec().flatXmap(
                    recipeFactory -> DataResult.success(new RecipeOutputTrait(recipeFactory)),
                    trait -> DataResult.success(trait.recipe)
            )
    ).flatXmap(
            e -> DataResult.success(e.map(t -> t, t -> t)),
            r -> DataResult.success(r.recipe == null
                                    ? Either.<RecipeOutputTrait, RecipeOutputTrait>left(r)
                                    : Either.<RecipeOutputTrait, RecipeOutputTrait>right(r))
    );

    private final BlockRecipeFactory recipe;

    public RecipeOutputTrait(BlockRecipeFactory recipe) {
        this.recipe = recipe;
    }

    /** Wraps the recipe factory of the given template call. */
    public static RecipeOutputTrait of(TemplateCall<?, BlockRecipeFactory> call) {
        return new RecipeOutputTrait(BlockRecipeTemplates.of(call));
    }

    /**
     * Turns the nullable field into an Optional, empty for a trait with no recipe.
     */
    public Optional<BlockRecipeFactory> recipe() {
        return Optional.ofNullable(recipe);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecipeOutputTrait other && Objects.equals(recipe, other.recipe);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(recipe);
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }
}
