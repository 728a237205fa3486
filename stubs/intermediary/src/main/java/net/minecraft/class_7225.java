// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): lookups of registries
// (HolderLookup); class_7874 is the lookup of every registry (HolderLookup.Provider).
package net.minecraft;

import net.minecraft.core.HolderLookup;

public interface class_7225 {
    final class class_7874 {
        class_7874(HolderLookup.Provider registries) {
        }
    }
}
