/*
 * Draws a ball entity as a small beveled cube made of three overlapping cuboids. Each frame,
 * extractRenderState copies the size and texture from the entity's settings into a reused State
 * and blends its roll. Then submit lifts, rotates and scales the pose and emits the cuboids as
 * custom geometry. Sizes are in pixels at sixteen per block, so the shadow, the lift and the shape
 * all follow the settings' size.
 */
package de.seltavel.wover.item.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.seltavel.wover.item.impl.ball.BallEntity;
import de.seltavel.wover.item.impl.ball.BallSettings;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public class BallRenderer extends EntityRenderer<BallEntity, BallRenderer.State> {

    public BallRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BallEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        BallSettings settings = entity.settings();
        state.size = settings.size();
        state.texture = settings.textureFile();
        // Blends the previous and current roll by partialTicks into the state's own quaternion, so
        // no new object is made each frame.
        entity.rollO.slerp(entity.roll, partialTicks, state.roll);
    }

    @Override
    protected float getShadowRadius(State state) {
        // Half the ball's width in blocks: the default size of 8 pixels gives 0.25.
        return state.size / 32f;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Moves the pivot up to the ball's centre, half its width above the entity position, so
        // the roll spins the ball in place.
        poseStack.translate(0f, state.size / 32f, 0f);
        poseStack.mulPose(new Matrix4f().rotation(state.roll));
        // From here on, one unit is one pixel, matching the pixel sizes below.
        poseStack.scale(0.0625f, 0.0625f, 0.0625f);

        float half = state.size / 2f;
        // The bevel is about an eighth of the size and at least one pixel: size 8 gives half 4,
        // bevel 1 and inner 3.
        float bevel = Math.max(1, Math.round(state.size / 8f));
        float inner = half - bevel;
        int light = state.lightCoords;

        // Each cuboid is full length along one axis and shortened by the bevel along the other
        // two, so together they form a cube with its edges and corners cut away.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(state.texture), (pose, buffer) -> {
            box(buffer, pose, half, inner, inner, light);
            box(buffer, pose, inner, half, inner, light);
            box(buffer, pose, inner, inner, half, light);
        });
        // The pose is restored before the base call, so whatever that call draws is not rolled or
        // scaled.
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /**
     * A cuboid with `hx`, `hy`, `hz` half extents, drawn on all six faces.
     */
    private static void box(VertexConsumer buffer, PoseStack.Pose pose, float hx, float hy, float hz, int light) {
        // In every row, across crossed with up equals the normal, so the four vertices wind
        // counterclockwise seen from outside; a new row must keep this.
        float[] half = {hx, hy, hz};
        //                  normal,      across,     up
        float[][] faces = {
                {1, 0, 0, 0, 0, -1, 0, 1, 0,},
                {-1, 0, 0, 0, 0, 1, 0, 1, 0,},
                {0, 0, 1, 1, 0, 0, 0, 1, 0,},
                {0, 0, -1, -1, 0, 0, 0, 1, 0,},
                {0, 1, 0, 1, 0, 0, 0, 0, -1,},
                {0, -1, 0, 1, 0, 0, 0, 0, 1,},
        };
        for (float[] f : faces) {
            // Since the axes are unit vectors, extent picks the half size along that axis: the
            // normal (0,0,-1) takes hz.
            float out = extent(half, f[0], f[1], f[2]);
            float across = extent(half, f[3], f[4], f[5]);
            float up = extent(half, f[6], f[7], f[8]);

            // The UVs take a square centred on a 16-pixel texture, as wide as the face: an across
            // of 4 gives u from 0.25 to 0.75.
            float u0 = (8f - across) / 16f;
            float u1 = (8f + across) / 16f;
            float v0 = (8f - up) / 16f;
            float v1 = (8f + up) / 16f;

            vertex(buffer, pose, f, out, -across, -up, u0, v1, light);
            vertex(buffer, pose, f, out, across, -up, u1, v1, light);
            vertex(buffer, pose, f, out, across, up, u1, v0, light);
            vertex(buffer, pose, f, out, -across, up, u0, v0, light);
        }
    }

    private static float extent(float[] half, float x, float y, float z) {
        return Math.abs(x) * half[0] + Math.abs(y) * half[1] + Math.abs(z) * half[2];
    }

    private static void vertex(
            VertexConsumer buffer, PoseStack.Pose pose, float[] f,
            float out, float a, float b, float u, float v, int light
    ) {
        // The position is out along the normal, plus a along across and b along up.
        buffer.addVertex(
                      pose,
                      f[0] * out + f[3] * a + f[6] * b,
                      f[1] * out + f[4] * a + f[7] * b,
                      f[2] * out + f[5] * a + f[8] * b
              )
              .setColor(255, 255, 255, 255)
              .setUv(u, v)
              .setOverlay(OverlayTexture.NO_OVERLAY)
              .setLight(light)
              .setNormal(pose, f[0], f[1], f[2]);
    }

    @Environment(EnvType.CLIENT)
    public static class State extends EntityRenderState {
        public int size = BallSettings.DEFAULT.size();
        public Identifier texture = BallSettings.DEFAULT.textureFile();
        public final Quaternionf roll = new Quaternionf();
    }
}
