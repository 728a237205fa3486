// Stand-in for Minecraft under Fabric's intermediary names (not served from Maven Central): the position of a 16-block
// section (SectionPos).
package net.minecraft;

public final class class_4076 {
    private final int x;
    private final int y;
    private final int z;

    public class_4076(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** sectionRelative: a block coordinate's place within its section */
    public static int method_18684(int block) {
        return block & 15;
    }

    /** asLong: the section's key */
    public long method_18694() {
        return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | ((long) y & 0xFFFFF);
    }
}
