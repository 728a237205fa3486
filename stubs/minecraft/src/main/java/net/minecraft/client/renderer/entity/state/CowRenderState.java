// Stand-in for Minecraft (not served from Maven Central): a cow's state for one frame.
package net.minecraft.client.renderer.entity.state;

public class CowRenderState extends LivingEntityRenderState {
}
