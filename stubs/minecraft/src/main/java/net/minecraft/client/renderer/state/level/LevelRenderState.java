// Stand-in for Minecraft (not served from Maven Central): the state a level frame is drawn from: the camera.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();

    /** The camera at the eye, looking along the given angles (degrees). */
    public LevelRenderState(Vec3 eye, float yRot, float xRot) {
        cameraRenderState.pos = eye;
        cameraRenderState.orientation = new org.joml.Quaternionf().rotationYXZ(
                (float) Math.toRadians(-yRot + 180.0F), (float) Math.toRadians(-xRot), 0.0F);
    }
}
