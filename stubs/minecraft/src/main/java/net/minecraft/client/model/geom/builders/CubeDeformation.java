// Stand-in for Minecraft (not served from Maven Central): how much a cube grows on each axis beyond its size.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }
}
