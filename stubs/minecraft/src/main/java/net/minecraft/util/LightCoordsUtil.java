// Stand-in for Minecraft (not served from Maven Central): packs block and sky light into the renderer's light coordinates.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
