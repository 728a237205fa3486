// Stand-in for Minecraft (not served from Maven Central): what an entity renderer copied from its entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public boolean isInvisible;
    public int outlineColor;
    public int lightCoords;

    /** Drawn with an outline (glowing). */
    public boolean appearsGlowing() {
        return outlineColor != 0;
    }
}
