// Stand-in for Minecraft (not served from Maven Central): what a recipe is given, slot by slot.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface RecipeInput {
    ItemStack getItem(int slot);

    int size();
}
