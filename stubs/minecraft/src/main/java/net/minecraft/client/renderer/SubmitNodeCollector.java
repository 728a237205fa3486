// Stand-in for Minecraft (not served from Maven Central): what a level frame collects to draw. Nothing is drawn: custom geometry
// is built into a consumer that drops its vertices; the text, the render types of the models and the block states are kept.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    /** The text this frame submitted, in order. */
    public final java.util.List<String> texts = new java.util.ArrayList<>();
    /** The render types (with their textures) of the models this frame submitted, in order. */
    public final java.util.List<RenderType> models = new java.util.ArrayList<>();
    /** The block states this frame submitted, in order. */
    public final java.util.List<net.minecraft.world.level.block.state.BlockState> blocks = new java.util.ArrayList<>();

    private static final VertexConsumer DROP = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    };

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), DROP);
    }

    /** Submits after what earlier orders submitted (the stand-in keeps one list). */
    public SubmitNodeCollector order(int order) {
        return this;
    }

    public <S> void submitModel(net.minecraft.client.model.EntityModel<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int outlineColor) {
        models.add(renderType);
    }

    public <S> void submitModel(net.minecraft.client.model.EntityModel<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int tintColor, int outlineColor) {
        models.add(renderType);
    }

    public void submitBlock(PoseStack poseStack, net.minecraft.world.level.block.state.BlockState state, int lightCoords, int overlayCoords, int outlineColor) {
        blocks.add(state);
    }

    /** An entity's name over it, facing the camera. */
    public void submitNameTag(PoseStack poseStack, net.minecraft.network.chat.Component text, int lightCoords,
                              net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        texts.add(text.getString());
    }

    public void submitText(PoseStack poseStack, float x, float y, net.minecraft.util.FormattedCharSequence text, boolean dropShadow,
                           net.minecraft.client.gui.Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codepoint) -> {
            out.appendCodePoint(codepoint);
            return true;
        });
        texts.add(out.toString());
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
