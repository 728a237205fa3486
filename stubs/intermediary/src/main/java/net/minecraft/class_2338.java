// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a block position (BlockPos).
package net.minecraft;

import net.minecraft.core.BlockPos;

public final class class_2338 {
    private final BlockPos pos;

    private class_2338(BlockPos pos) {
        this.pos = pos.immutable();
    }

    public static class_2338 of(BlockPos pos) {
        return new class_2338(pos);
    }

    public BlockPos unwrap() {
        return pos;
    }

    /** getX */
    public int method_10263() {
        return pos.getX();
    }

    /** getY */
    public int method_10264() {
        return pos.getY();
    }

    /** getZ */
    public int method_10260() {
        return pos.getZ();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 other && pos.equals(other.pos);
    }

    @Override
    public int hashCode() {
        return pos.hashCode();
    }
}
