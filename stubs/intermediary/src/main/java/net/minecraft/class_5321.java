// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the key of a registry entry
// (ResourceKey).
package net.minecraft;

import net.minecraft.resources.ResourceKey;

public final class class_5321<T> {
    private final ResourceKey<?> key;

    private class_5321(ResourceKey<?> key) {
        this.key = key;
    }

    public static <T> class_5321<T> of(ResourceKey<?> key) {
        return new class_5321<>(key);
    }

    public ResourceKey<?> unwrap() {
        return key;
    }

    /** identifier */
    public class_2960 method_29177() {
        return new class_2960(key.identifier());
    }
}
