package de.seltavel.wover.story.impl.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryWisp;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/**
 * A story NPC drawn as a tinted ghost: its skin tinted through {@link WispTextures}, fullbright,
 * see-through, without a shadow, and bobbing in place.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class StoryWispRenderer extends StoryNpcRenderer {
    /** The model tint's alpha. */
    private static final int ALPHA = 0x73;
    /**
     * Packed light with both block and sky at full, the same as in StoryNpcRenderer.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /** How far and how fast it bobs. */
    private static final float BOB_HEIGHT = 0.08f;
    /**
     * sin of ageInTicks times 0.08 repeats about every 78.5 ticks, moving up to 0.08 blocks each
     * way.
     */
    private static final float BOB_SPEED = 0.08f;

    public StoryWispRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow under a see-through body.
        shadowRadius = 0;
        shadowStrength = 0;
    }

    @Override
    public void extractRenderState(StoryNpc entity, StoryNpcRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Set after super so it replaces the level light.
        state.lightCoords = FULL_BRIGHT;
        // The default skin is resolved first so WispTextures always gets a texture; entities that
        // are not wisps take a fixed tint.
        state.texture = WispTextures.of(
                state.texture != null ? state.texture : DefaultPlayerSkin.getDefaultTexture(),
                entity instanceof StoryWisp wisp ? wisp.tint() : 0x9CC8FF
        );

        // It never sits.
        state.sitAmount = 0;
        // Nor plays any frog clip.
        state.croakAnimationState.stop();
        // Stopped after super, which has just copied them from the entity.
        state.jumpAnimationState.stop();
        state.swimIdleAnimationState.stop();
        // An emissive layer would draw opaque over the see-through body.
        state.emissive = null;
    }

    @Override
    public void submit(
            StoryNpcRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState camera
    ) {
        poseStack.pushPose();
        // The bubble is drawn inside super.submit, so it bobs with the body.
        poseStack.translate(0, Math.sin(state.ageInTicks * BOB_SPEED) * BOB_HEIGHT, 0);
        super.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /** Partly transparent white. */
    @Override
    protected int getModelTint(StoryNpcRenderState state) {
        return 0x73FFFFFF;
    }

    /** Translucent, so the body is see-through. */
    @Override
    protected RenderType getRenderType(StoryNpcRenderState state, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Always translucent, whatever the visibility, translucency and glow flags say.
        Identifier texture = getTextureLocation(state);
        return RenderTypes.entityTranslucent(texture);
    }

    /** Always drawn as visible. */
    @Override
    protected boolean isBodyVisible(StoryNpcRenderState state) {
        // An invisible wisp is still drawn.
        return true;
    }
}
