// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the slots of a smithing table
// (SmithingRecipeInput).
package net.minecraft;

import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.SmithingRecipeInput;

public final class class_9697 implements class_9695 {
    private final SmithingRecipeInput input;

    public class_9697(class_1799 template, class_1799 base, class_1799 addition) {
        this.input = new SmithingRecipeInput(template.unwrap(), base.unwrap(), addition.unwrap());
    }

    @Override
    public RecipeInput unwrap() {
        return input;
    }
}
