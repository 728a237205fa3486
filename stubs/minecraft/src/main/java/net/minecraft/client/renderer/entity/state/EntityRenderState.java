// Stand-in for Minecraft (not served from Maven Central): what an entity renderer copied from its entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public boolean isInvisible;
    public int outlineColor;
    public int lightCoords;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public double distanceToCameraSq;
    public boolean isInWater;
    public boolean isPassenger;
    public net.minecraft.network.chat.Component nameTag;
    public net.minecraft.network.chat.Component scoreText;
    public final java.util.List<Object> shadowPieces = new java.util.ArrayList<>();

    /** Drawn with an outline (glowing). */
    public boolean appearsGlowing() {
        return outlineColor != 0;
    }
}
