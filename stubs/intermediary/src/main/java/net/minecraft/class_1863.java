// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the server's recipes (RecipeManager).
package net.minecraft;

import java.util.Collection;

import net.minecraft.world.item.crafting.RecipeManager;

public final class class_1863 {
    private final RecipeManager recipes;

    class_1863(RecipeManager recipes) {
        this.recipes = recipes;
    }

    /** getRecipes */
    public Collection<class_8786<?>> method_8126() {
        return recipes.getRecipes().stream().<class_8786<?>>map(class_8786::of).toList();
    }
}
