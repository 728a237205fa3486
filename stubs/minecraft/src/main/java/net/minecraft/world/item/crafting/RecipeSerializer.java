// Stand-in for Minecraft (not served from Maven Central): the forms of recipes in a data pack, by their "type" id.
package net.minecraft.world.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;

public record RecipeSerializer<T extends Recipe<?>>(Identifier id, MapCodec<T> codec) {
    private static final Map<Identifier, RecipeSerializer<?>> BY_ID = new LinkedHashMap<>();
    public static final Codec<RecipeSerializer<?>> CODEC = Identifier.CODEC.comapFlatMap(
            id -> Optional.<RecipeSerializer<?>>ofNullable(BY_ID.get(id)).map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown recipe type " + id)),
            RecipeSerializer::id);
    /**
     * Only these three types exist here, so a recipe of another game type, such as
     * minecraft:smelting, fails as unknown and is left out.
     */
    public static final RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.MAP_CODEC);
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.MAP_CODEC);
    public static final RecipeSerializer<StonecutterRecipe> STONECUTTER = register("stonecutting", StonecutterRecipe.MAP_CODEC);

    private static <T extends Recipe<?>> RecipeSerializer<T> register(String name, MapCodec<T> codec) {
        RecipeSerializer<T> serializer = new RecipeSerializer<>(Identifier.withDefaultNamespace(name), codec);
        BY_ID.put(serializer.id, serializer);
        return serializer;
    }
}
