// Stand-in for Minecraft (not served from Maven Central): blends new chunks into old ones; the stand-in has no old chunks.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
