// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a server level (ServerLevel).
package net.minecraft;

import net.minecraft.server.level.ServerLevel;

public final class class_3218 {
    private final ServerLevel level;

    private class_3218(ServerLevel level) {
        this.level = level;
    }

    public static class_3218 of(ServerLevel level) {
        return new class_3218(level);
    }

    /** registryAccess */
    public class_7225.class_7874 method_30349() {
        return new class_7225.class_7874(level.registryAccess());
    }

    /** recipeAccess */
    public class_1863 method_64577() {
        return new class_1863(level.recipeAccess());
    }
}
