// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): what a game test is handed
// (GameTestHelper).
package net.minecraft;

import net.minecraft.gametest.framework.GameTestHelper;

public final class class_4516 {
    private final GameTestHelper helper;

    private class_4516(GameTestHelper helper) {
        this.helper = helper;
    }

    public static class_4516 of(GameTestHelper helper) {
        return new class_4516(helper);
    }

    /** getLevel */
    public class_3218 method_35943() {
        return class_3218.of(helper.getLevel());
    }
}
