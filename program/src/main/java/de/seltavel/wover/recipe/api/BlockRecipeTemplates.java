package de.seltavel.wover.recipe.api;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.template.TemplateCall;
import de.seltavel.wover.core.api.template.Templates;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the {@linkplain Templates template registry} for {@link BlockRecipeFactory block recipes}.
 */
public final class BlockRecipeTemplates {
    private BlockRecipeTemplates() {}

    public static final Templates<BlockRecipeFactory> TEMPLATES = new Templates<>("block recipe template");

    /** Encodes a {@linkplain #of(TemplateCall) templated} recipe; a plain lambda has no template and fails. */
    public static final MapCodec<BlockRecipeFactory> CODEC = TEMPLATES.codec()
            .flatXmap(
                    call -> DataResult.success(new TemplatedBlockRecipe(call)),
                    factory -> factory instanceof TemplatedBlockRecipe t
                            ? DataResult.success(t.call())
                            : DataResult.error(() -> "This recipe is a plain lambda and has no template; register a recipe template for it")
            );

    /**
     * The recipe produced by {@code call}'s template, built on first use.
     */
    public static BlockRecipeFactory of(TemplateCall<?, BlockRecipeFactory> call) {
        // Nothing is built here; the template runs on the first buildRecipe call.
        return new TemplatedBlockRecipe(call);
    }

    /**
     * The {@linkplain #of(TemplateCall) templated} call behind {@code factory},
     * or {@code null} when it is a plain lambda.
     */
    public static @Nullable TemplateCall<?, BlockRecipeFactory> callOf(BlockRecipeFactory factory) {
        // Only wrappers made by of or decoded by CODEC carry a call; any other factory gives null.
        return factory instanceof TemplatedBlockRecipe t ? t.call() : null;
    }

    private static final class TemplatedBlockRecipe implements BlockRecipeFactory {
        private final TemplateCall<?, BlockRecipeFactory> call;
        private BlockRecipeFactory built;

        TemplatedBlockRecipe(TemplateCall<?, BlockRecipeFactory> call) {
            this.call = call;
        }

        TemplateCall<?, BlockRecipeFactory> call() {return call;}

        @Override
        public void buildRecipe(ResourceKey<Block> blockId, Block block, RecipeBuilder.Context context) {
            // Built on first use and kept, so later calls reuse the same factory rather than
            // building the template again.
            if (built == null) built = call.build();
            built.buildRecipe(blockId, block, context);
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash go by the call alone, so two wrappers of equal calls match whether
            // or not either has built yet.
            return o instanceof TemplatedBlockRecipe t && call.equals(t.call);
        }

        @Override
        public int hashCode() {return call.hashCode();}

        @Override
        public String toString() {return "BlockRecipe" + call;}
    }
}
