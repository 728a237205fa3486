// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the game's items (Items) that the code names.
package net.minecraft;

import net.minecraft.world.item.Items;

public final class class_1802 {
    public static final class_1792 field_8162 = class_1792.of(Items.AIR);
    public static final class_1792 field_8600 = class_1792.of(Items.STICK);

    private class_1802() {
    }
}
