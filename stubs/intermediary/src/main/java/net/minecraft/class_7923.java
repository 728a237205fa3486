// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the game's built-in registries
// (BuiltInRegistries) that the code names.
package net.minecraft;

import net.minecraft.core.registries.BuiltInRegistries;

public final class class_7923 {
    public static final class_2378<class_1792> field_41178 = new class_2378<>(BuiltInRegistries.ITEM, class_1792::of);

    private class_7923() {
    }
}
