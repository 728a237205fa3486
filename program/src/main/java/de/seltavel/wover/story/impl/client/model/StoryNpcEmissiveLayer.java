/*
 * Adds a second model pass for story NPCs that carry an emissive texture, drawing the parent
 * renderer's model again with the eyes render type so that texture shows full-bright over the
 * regular model.
 */
package de.seltavel.wover.story.impl.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.ApiStatus;

/**
 * Draws the emissive texture of a visible story NPC with the full-bright "eyes" render type, on top of the regular model.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class StoryNpcEmissiveLayer extends RenderLayer<StoryNpcRenderState, StoryNpcModel> {
    public StoryNpcEmissiveLayer(RenderLayerParent<StoryNpcRenderState, StoryNpcModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int lightCoords,
            StoryNpcRenderState state,
            float yRot,
            float xRot
    ) {
        // Skipped when there is no emissive texture or the NPC is invisible, so an invisible NPC
        // shows no glowing parts.
        if (state.emissive == null || state.isInvisible) return;
        // The same model, state and pose are submitted with order 1, and the emissive texture goes
        // in through the render type rather than the state.
        collector.order(1)
                .submitModel(
                        getParentModel(),
                        state,
                        poseStack,
                        RenderTypes.eyes(state.emissive),
                        lightCoords,
                        OverlayTexture.NO_OVERLAY,
                        state.outlineColor);
    }
}
