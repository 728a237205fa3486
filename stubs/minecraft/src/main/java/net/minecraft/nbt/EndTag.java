// Stand-in for Minecraft (not served from Maven Central): the empty NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;

public enum EndTag implements Tag {
    INSTANCE;

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
