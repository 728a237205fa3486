// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): what a recipe is given (RecipeInput).
package net.minecraft;

import net.minecraft.world.item.crafting.RecipeInput;

public interface class_9695 {
    RecipeInput unwrap();
}
