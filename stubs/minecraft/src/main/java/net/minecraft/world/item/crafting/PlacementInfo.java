// Stand-in for Minecraft (not served from Maven Central): the ingredients a recipe places into a grid.
package net.minecraft.world.item.crafting;

import java.util.List;

public record PlacementInfo(List<Ingredient> ingredients) {
    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(List.copyOf(ingredients));
    }
}
