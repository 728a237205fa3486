// Stand-in for Minecraft (not served from Maven Central): the size budget of an NBT read; the stand-in reads without a limit.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
