// Stand-in for Minecraft (not served from Maven Central): the kinds of saved data that data fixing knows; the stand-in has no fixes,
// so data is taken as it is.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    LEVEL,
    STRUCTURE,
    SAVED_DATA;

    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        return tag;
    }
}
