// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a recipe with its id (RecipeHolder).
package net.minecraft;

import net.minecraft.world.item.crafting.RecipeHolder;

public final class class_8786<T extends class_1860<?>> {
    private final T recipe;

    private class_8786(T recipe) {
        this.recipe = recipe;
    }

    public static class_8786<?> of(RecipeHolder<?> holder) {
        return new class_8786<>(class_1860.of(holder.value()));
    }

    /** value */
    public T comp_1933() {
        return recipe;
    }
}
