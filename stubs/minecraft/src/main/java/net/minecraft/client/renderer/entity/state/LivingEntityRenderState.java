// Stand-in for Minecraft (not served from Maven Central): what a living entity renderer copied from its entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public boolean isBaby;
    public boolean hasRedOverlay;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
}
