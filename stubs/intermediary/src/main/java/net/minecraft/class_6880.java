// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a registry entry's holder
// (Holder).
package net.minecraft;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public final class class_6880<T> {
    private final Holder<?> holder;

    private class_6880(Holder<?> holder) {
        this.holder = holder;
    }

    public static <T> class_6880<T> of(Holder<?> holder) {
        return new class_6880<>(holder);
    }

    /** is: whether the entry has the key */
    public boolean method_40225(class_5321<T> key) {
        return holder.unwrapKey().map(own -> own.equals(key.unwrap())).orElse(false);
    }
}
