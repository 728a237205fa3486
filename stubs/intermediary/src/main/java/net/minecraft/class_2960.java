// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): an id (Identifier).
package net.minecraft;

import net.minecraft.resources.Identifier;

public final class class_2960 {
    private final Identifier id;

    class_2960(Identifier id) {
        this.id = id;
    }

    /** getNamespace */
    public String method_12836() {
        return id.getNamespace();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
