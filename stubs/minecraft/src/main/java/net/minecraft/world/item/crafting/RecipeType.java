// Stand-in for Minecraft (not served from Maven Central): the kinds of recipes (each station looks up one).
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = create("crafting");
    RecipeType<StonecutterRecipe> STONECUTTING = create("stonecutting");

    static <T extends Recipe<?>> RecipeType<T> create(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
