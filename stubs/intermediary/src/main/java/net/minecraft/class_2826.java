// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): a 16-block section of a
// chunk (LevelChunkSection).
package net.minecraft;

import net.minecraft.world.level.chunk.LevelChunkSection;

public final class class_2826 {
    private final LevelChunkSection section;

    public class_2826(LevelChunkSection section) {
        this.section = section;
    }

    /** getBlockState, at section-local coordinates */
    public class_2680 method_12254(int x, int y, int z) {
        return class_2680.of(section.getBlockState(x, y, z));
    }
}
