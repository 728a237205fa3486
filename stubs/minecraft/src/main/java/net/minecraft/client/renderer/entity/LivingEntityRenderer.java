// Stand-in for Minecraft (not served from Maven Central): draws a living entity: it turns and scales the pose, poses the model,
// submits it, then its layers; nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * Poses and submits a living entity's model and then its layers, like Minecraft, but without the
 * game's flip into model space, its death and sleeping poses, or a head turn.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final ItemModelResolver itemModelResolver = new ItemModelResolver();
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.getYRot(partialTick);
        // Always 0 in this stub, so layers never see a head turn; Minecraft puts the head's yaw
        // relative to the body here.
        state.yRot = 0.0F;
        state.xRot = entity.getXRot();
        state.walkAnimationPos = entity.walkAnimation.position();
        state.walkAnimationSpeed = entity.walkAnimation.speed();
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        setupRotations(state, poseStack, state.bodyRot, state.scale);
        scale(state, poseStack);
        model.setupAnim(state);
        boolean visible = isBodyVisible(state);
        RenderType type = getRenderType(state, visible, !visible, state.appearsGlowing());
        if (type != null) {
            collector.submitModel(model, state, poseStack, type, state.lightCoords, getOverlayCoords(state, 0.0F), getModelTint(state), state.outlineColor);
        }
        for (RenderLayer<S, M> layer : layers) layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /** Turns the pose to the body's heading. */
    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float scale) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
    }

    protected void scale(S state, PoseStack poseStack) {
    }

    protected boolean isBodyVisible(S state) {
        return !state.isInvisible;
    }

    protected int getModelTint(S state) {
        return -1;
    }

    /**
     * The glowing flag is ignored here: an unseen body always gets a translucent type, where
     * Minecraft can give an outline type for an unseen glowing body.
     */
    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        if (translucent) return RenderTypes.entityTranslucent(getTextureLocation(state));
        return bodyVisible ? RenderTypes.entityCutout(getTextureLocation(state)) : null;
    }

    /** The overlay coordinates: red while hurt. */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(state.hasRedOverlay));
    }
}
