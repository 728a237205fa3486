// Stand-in for Minecraft (not served from Maven Central): a crafting recipe with a pattern ("pattern" rows, "key" from
// symbol to ingredient, "result"); a grid of the pattern's size matches it as written or mirrored.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    /**
     * Rows may be wider than three here, and key symbols that the pattern does not use or that are
     * longer than one character are accepted; the game rejects all three.
     */
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.<ShapedRecipe>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
            Codec.STRING.listOf(1, 3).fieldOf("pattern").forGetter(r -> r.pattern),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(r -> r.key),
            ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result)
    ).apply(i, ShapedRecipe::new)).validate(ShapedRecipe::check);

    private final String group;
    private final List<String> pattern;
    private final Map<String, Ingredient> key;
    private final ItemStack result;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients = new ArrayList<>();

    public ShapedRecipe(String group, List<String> pattern, Map<String, Ingredient> key, ItemStack result) {
        this.group = group;
        this.pattern = List.copyOf(pattern);
        this.key = Map.copyOf(key);
        this.result = result;
        // The pattern is kept as written, while the game first trims blank outer rows and columns,
        // so a blank border row here demands a larger grid.
        this.width = pattern.getFirst().length();
        this.height = pattern.size();
        for (String row : pattern) {
            for (char symbol : row.toCharArray()) ingredients.add(symbol == ' ' ? Optional.empty() : Optional.ofNullable(key.get(String.valueOf(symbol))));
        }
    }

    private static DataResult<ShapedRecipe> check(ShapedRecipe recipe) {
        if (recipe.pattern.stream().anyMatch(row -> row.length() != recipe.width)) return DataResult.error(() -> "Pattern rows must be the same width");
        for (String row : recipe.pattern) {
            for (char symbol : row.toCharArray()) {
                if (symbol != ' ' && !recipe.key.containsKey(String.valueOf(symbol))) return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it's not defined in the key");
            }
        }
        return DataResult.success(recipe);
    }

    /** The cells row by row; an empty cell takes no item. */
    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> cell = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack stack = input.getItem(x, y);
                if (cell.isEmpty() ? !stack.isEmpty() : !cell.get().test(stack)) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients.stream().flatMap(Optional::stream).toList());
    }
}
