// Stand-in for Minecraft (not served from Maven Central): a crafting recipe of "ingredients" in any place of the grid.
package net.minecraft.world.item.crafting;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    /**
     * Has no "category" field here, unlike Minecraft, which reads one with misc as the default;
     * that key is ignored.
     */
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = RecordCodecBuilder.<ShapelessRecipe>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
            Ingredient.CODEC.listOf(1, 9).fieldOf("ingredients").forGetter(r -> r.ingredients),
            ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result)
    ).apply(i, ShapelessRecipe::new));

    private final String group;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(String group, List<Ingredient> ingredients, ItemStack result) {
        this.group = group;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    /** Every ingredient takes one of the grid's stacks, and no stack is left over. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> stacks = input.filled();
        return stacks.size() == ingredients.size() && place(stacks, 0, new boolean[stacks.size()]);
    }

    private boolean place(List<ItemStack> stacks, int ingredient, boolean[] used) {
        if (ingredient == ingredients.size()) return true;
        for (int i = 0; i < stacks.size(); i++) {
            if (used[i] || !ingredients.get(ingredient).test(stacks.get(i))) continue;
            used[i] = true;
            if (place(stacks, ingredient + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients);
    }
}
