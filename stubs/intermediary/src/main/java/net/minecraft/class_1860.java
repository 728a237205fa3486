// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a recipe (Recipe).
package net.minecraft;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

public final class class_1860<T extends class_9695> {
    private final Recipe<?> recipe;

    private class_1860(Recipe<?> recipe) {
        this.recipe = recipe;
    }

    public static class_1860<?> of(Recipe<?> recipe) {
        return new class_1860<>(recipe);
    }

    /** assemble: what the recipe makes from the input; a recipe given another kind of input throws, as in the game. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public class_1799 method_8116(T input, class_7225.class_7874 registries) {
        RecipeInput given = input == null ? null : input.unwrap();
        return class_1799.of(((Recipe) recipe).assemble(given));
    }
}
