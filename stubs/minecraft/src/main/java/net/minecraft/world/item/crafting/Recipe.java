// Stand-in for Minecraft (not served from Maven Central): a recipe; the data packs' recipes are read with CODEC, which
// picks the recipe's form by its "type" (RecipeSerializer).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    Codec<Recipe<?>> CODEC = RecipeSerializer.CODEC.dispatch("type", Recipe::getSerializer, RecipeSerializer::codec);

    boolean matches(T input, Level level);

    /** What the recipe makes from the input. */
    ItemStack assemble(T input);

    RecipeSerializer<? extends Recipe<T>> getSerializer();

    RecipeType<? extends Recipe<T>> getType();

    PlacementInfo placementInfo();
}
