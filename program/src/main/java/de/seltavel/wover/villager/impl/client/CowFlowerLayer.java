/*
 * Draws up to three flower block models on an adult cow, two on its back and one on its head. The
 * layer reads the three block model states that the renderer's extraction step stores on the
 * render state through CowFlowerState. Each non-empty slot gets its own chain of pose transforms
 * between a push and a pop, so no slot's transform leaks into the next. Each flower is then
 * submitted either in full or, for a glowing invisible cow, as an outline only.
 */
package de.seltavel.wover.villager.impl.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.animal.cow.CowModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.CowRenderState;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class CowFlowerLayer extends RenderLayer<CowRenderState, CowModel> {
    /**
     * Shared by all three slots; it is negated on X and Y at submission, which mirrors the block
     * model on those axes.
     */
    private static final float FLOWER_SCALE = 0.625F;

    /**
     * These parts have no cubes or children and keep their default zero offset, so
     * translateAndRotate on them only applies a Y rotation to the pose.
     */
    private static final ModelPart ROT_Y_NEG_48 = yRotation(-48.0F);
    private static final ModelPart ROT_Y_POS_42 = yRotation(42.0F);
    private static final ModelPart ROT_Y_NEG_78 = yRotation(-78.0F);

    public CowFlowerLayer(RenderLayerParent<CowRenderState, CowModel> renderer) {
        super(renderer);
    }

    private static ModelPart yRotation(float degrees) {
        ModelPart part = new ModelPart(List.of(), Map.of());
        // Degrees to radians, e.g. -48 becomes about -0.838.
        part.yRot = degrees * ((float) Math.PI / 180F);
        return part;
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int lightCoords,
            CowRenderState state,
            float yRot,
            float xRot
    ) {
        // Baby cows get no flowers; the pattern also binds the state to the flower interface the
        // slots are read from.
        if (state.isBaby || !(state instanceof CowFlowerState flowers)) return;
        BlockModelRenderState backFirst = flowers.wover$backFirst();
        BlockModelRenderState backSecond = flowers.wover$backSecond();
        BlockModelRenderState head = flowers.wover$head();
        // Extraction leaves all slots cleared when a cow has no flowers, so this skips the pose
        // and overlay work entirely.
        if (backFirst.isEmpty() && backSecond.isEmpty() && head.isEmpty()) return;

        // An invisible cow draws nothing unless it also glows, in which case only the flower
        // outlines are drawn.
        boolean glowingInvisible = state.appearsGlowing() && state.isInvisible;
        if (state.isInvisible && !glowingInvisible) return;

        // Computed once with zero white-flash and shared by all three slots.
        int overlayCoords = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        // Every step applies in the frame left by the previous one: move to the back anchor, yaw
        // by -48 degrees, lift, mirror and scale, then shift by half a block on X and Z so the
        // unit block model is centred on the pivot.
        if (!backFirst.isEmpty()) {
            poseStack.pushPose();
            poseStack.translate(0.2F, -0.35F, 0.5F);
            ROT_Y_NEG_48.translateAndRotate(poseStack);
            poseStack.translate(0.0F, 0.5F, 0.0F);
            poseStack.scale(-FLOWER_SCALE, -FLOWER_SCALE, FLOWER_SCALE);
            poseStack.translate(-0.5F, 0.0F, -0.5F);
            submitFlower(poseStack, submitNodeCollector, lightCoords, glowingInvisible, state.outlineColor, backFirst, overlayCoords);
            poseStack.popPose();
        }

        if (!backSecond.isEmpty()) {
            poseStack.pushPose();
            // Starts from the same back anchor as the first flower, then yaws +42 degrees and
            // moves in that rotated frame before applying the first flower's -48 degrees, for a
            // net yaw of -6 degrees at a different spot.
            poseStack.translate(0.2F, -0.35F, 0.5F);
            ROT_Y_POS_42.translateAndRotate(poseStack);
            poseStack.translate(0.1F, 0.0F, -0.6F);
            ROT_Y_NEG_48.translateAndRotate(poseStack);
            poseStack.translate(0.0F, 0.5F, 0.0F);
            poseStack.scale(-FLOWER_SCALE, -FLOWER_SCALE, FLOWER_SCALE);
            poseStack.translate(-0.5F, 0.0F, -0.5F);
            submitFlower(poseStack, submitNodeCollector, lightCoords, glowingInvisible, state.outlineColor, backSecond, overlayCoords);
            poseStack.popPose();
        }

        if (!head.isEmpty()) {
            poseStack.pushPose();
            // Starting from the head part's transform makes this flower follow the head's position
            // and rotation.
            this.getParentModel().getHead().translateAndRotate(poseStack);
            poseStack.translate(0.0F, -0.7F, -0.2F);
            ROT_Y_NEG_78.translateAndRotate(poseStack);
            poseStack.translate(0.0F, 0.5F, 0.0F);
            poseStack.scale(-FLOWER_SCALE, -FLOWER_SCALE, FLOWER_SCALE);
            poseStack.translate(-0.5F, 0.0F, -0.5F);
            submitFlower(poseStack, submitNodeCollector, lightCoords, glowingInvisible, state.outlineColor, head, overlayCoords);
            poseStack.popPose();
        }
    }

    private static void submitFlower(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int lightCoords,
            boolean glowingInvisible,
            int outlineColor,
            BlockModelRenderState flowerModel,
            int overlayCoords
    ) {
        // Outline-only submission keeps the glow of an invisible cow without drawing the flower
        // itself.
        if (glowingInvisible) {
            flowerModel.submitOnlyOutline(poseStack, submitNodeCollector, lightCoords, overlayCoords, outlineColor);
        } else {
            flowerModel.submit(poseStack, submitNodeCollector, lightCoords, overlayCoords, outlineColor);
        }
    }
}
