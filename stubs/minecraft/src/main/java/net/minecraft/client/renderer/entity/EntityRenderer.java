// Stand-in for Minecraft (not served from Maven Central): draws one kind of entity: it copies what it needs into a render state,
// then submits that state (its name tag, if it has one); the stand-in draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public abstract S createRenderState();

    /** A state filled from the entity for this frame. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.isInvisible = entity.isInvisible();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInWater = entity.isInWater();
        state.isPassenger = entity.isPassenger();
        state.nameTag = entity.hasCustomName() ? entity.getCustomName() : null;
        Minecraft minecraft = Minecraft.getInstance();
        state.distanceToCameraSq = minecraft != null && minecraft.player != null ? entity.distanceToSqr(minecraft.player.getEyePosition()) : 0.0;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) collector.submitNameTag(poseStack, state.nameTag, state.lightCoords, camera);
    }

    protected float getShadowRadius(S state) {
        return shadowRadius;
    }

    public Font getFont() {
        return font;
    }
}
