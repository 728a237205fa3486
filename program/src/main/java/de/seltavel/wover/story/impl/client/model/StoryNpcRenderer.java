/*
 * Draws story NPCs and the speech bubbles above them. Each frame, extractRenderState copies what
 * drawing needs from the entity into a StoryNpcRenderState: model id, textures, sit amount and
 * frog clip states. It then picks the line to show and lays it out. submit runs afterwards and
 * points the shared model field at the entry for the state's model id before drawing, so the
 * setupRotations and scale overrides read that model during super.submit. It then draws a
 * camera-facing bubble over the name tag point: a nine-slice box, a tail pointer and up to two
 * lines of text.
 */
package de.seltavel.wover.story.impl.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.seltavel.wover.story.impl.client.StoryClientConfig;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.StorySpeech;
import de.seltavel.wover.story.impl.client.ClientSpeech;
import de.seltavel.wover.story.impl.client.NineSliceTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class StoryNpcRenderer extends MobRenderer<StoryNpc, StoryNpcRenderState, StoryNpcModel> {
    /** The speech bubble's 9-slice. */
    public static final NineSliceTexture BUBBLE = new NineSliceTexture(
            LibWoverStory.C.id("textures/gui/story/bubble.png"),
            96,
            20,
            12,
            5,
            12,
            5
    );
    /** The pointer under the bubble, measured in pixels like the rest. */
    private static final Identifier TAIL = LibWoverStory.C.id("textures/gui/story/bubble_tail.png");
    /**
     * Tail size in bubble pixels; the quad spans x from -4.5 to 4.5 and y from -6 to 0, ending at
     * the bubble's origin.
     */
    private static final int TAIL_WIDTH = 9;
    private static final int TAIL_HEIGHT = 6;
    /** A warm bone white. */
    private static final int TEXT_COLOR = 0xE8E2D0;
    /**
     * Packed light with block and sky light both at their maximum, so the bubble ignores world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /** Pixels to a block, for drawing in model space like vanilla name tags. */
    private static final float PIXEL = 0.025F;
    /** Blocks above the name tag point: just above the name tag the voice replaces. */
    private static final double HEIGHT_ABOVE_NAME_TAG = 0.3;
    /** They speak up close, meant to be overheard. */
    private static final double MAX_DISTANCE_SQR = 48.0 * 48.0;
    /** Pixels the glyphs lift off the box, so the text face always wins the depth test. */
    private static final float TEXT_LIFT = 0.4F;

    public StoryNpcRenderer(EntityRendererProvider.Context context) {
        // Starts with the humanoid model; submit swaps in the state's own model every frame. The
        // shadow radius is 0.5 blocks.
        super(context, NpcModels.modelFor(StoryNpc.HUMANOID_MODEL), 0.5F);
        addLayer(new ItemInHandLayer<>(this));
        addLayer(new StoryNpcEmissiveLayer(this));
    }

    @Override
    public StoryNpcRenderState createRenderState() {
        return new StoryNpcRenderState();
    }

    @Override
    public void extractRenderState(StoryNpc entity, StoryNpcRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Fills the humanoid fields, such as arm poses and held items, that the humanoid model and
        // ItemInHandLayer read.
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTicks, itemModelResolver);
        state.model = entity.modelId();
        // A null texture falls back to the default player skin in getTextureLocation.
        state.texture = entity.textureId().orElse(null);
        state.emissive = entity.emissiveId().orElse(null);
        state.sitAmount = entity.sitAmount(partialTicks);
        // Clip states are copied so the model poses from the state alone.
        state.croakAnimationState.copyFrom(entity.croakAnimationState);
        state.jumpAnimationState.copyFrom(entity.jumpAnimationState);
        state.swimIdleAnimationState.copyFrom(entity.swimIdleAnimationState);
        extractSpeech(entity, state, partialTicks);
    }

    private void extractSpeech(StoryNpc entity, StoryNpcRenderState state, float partialTicks) {
        // Cleared first so that when this returns early, nothing from an earlier frame is left on
        // the state.
        state.speech = null;
        state.speechLines = List.of();

        long now = entity.level().getGameTime();
        Component text = null;
        long until = 0L;

        // A line everyone shares, and a private one: the private line wins unless the shared one
        // started after it.
        ClientSpeech.Line priv = ClientSpeech.get(entity.getId(), now);
        Optional<Component> shared = entity.speech(now);
        // The shared line carries only its end tick, so its start is estimated as speechUntil
        // minus the duration for its length. For example, with an end of 1000 and a duration of
        // 60, it starts at 940.
        long sharedStart = shared
                .map(t -> entity.speechUntil() - StorySpeech.duration(t.getString().length()))
                .orElse(Long.MIN_VALUE);
        // A private line since tick 950 beats that shared line, and one since 930 loses. Equal
        // start ticks go to the private line.
        if (priv != null && (shared.isEmpty() || priv.since() >= sharedStart)) {
            text = priv.text();
            until = priv.until();
        } else if (shared.isPresent()) {
            text = shared.get();
            until = entity.speechUntil();
        }

        // Ticks left, minus the partial tick for smoothness. With until 1000, now 990 and partial
        // 0.5, this gives 9.5.
        float left = (until - now) - partialTicks;
        // Nothing shows past 48 blocks, which is 2304 as a squared distance.
        if (text == null || left <= 0 || state.distanceToCameraSq > MAX_DISTANCE_SQR) return;

        state.speech = text;
        state.speechTicksLeft = left;
        // Uses the name tag point for the current yaw, or the top of the bounding box if the
        // entity has none.
        Vec3 attachment = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot(partialTicks));
        state.speechAttachment = attachment != null ? attachment : new Vec3(0, entity.getBbHeight(), 0);
        state.speechLines = layout(text);
        // The entity's own scale times the client's configured bubble scale.
        state.speechScale = entity.speechScale() * StoryClientConfig.get().speechBubbleScale();

        // We draw the voice instead of the name: the renderer's would stack under the bubble.
        state.nameTag = null;
        state.scoreText = null;
    }

    /** At most two lines; a cut line ends in an ellipsis. */
    private List<FormattedCharSequence> layout(Component text) {
        Font font = getFont();
        // Wraps the text at 120 pixels, the same width the ellipsis cut uses below.
        List<FormattedText> split = font.getSplitter().splitLines(text, 120, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int i = 0; i < Math.min(split.size(), 2); i++) {
            FormattedText line = split.get(i);
            // Only the second line is cut, and only when wrapping made more than two. It is
            // trimmed to 120 pixels minus the ellipsis width, so the line with its ellipsis still
            // fits.
            if (i == 1 && split.size() > 2) {
                // Cut the last line, and say it was.
                String ellipsis = "\u2026";
                line = FormattedText.composite(
                        font.substrByWidth(line, 120 - font.width(ellipsis)),
                        FormattedText.of(ellipsis)
                );
            }
            // Reorders the line for display, for right-to-left text.
            lines.add(Language.getInstance().getVisualOrder(line));
        }
        return lines;
    }

    @Override
    public void submit(
            StoryNpcRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState camera
    ) {
        // The model follows the state every frame: a cheap lookup.
        model = NpcModels.modelFor(state.model);
        // Draws the body and its layers first; the bubble is submitted after.
        super.submit(state, poseStack, collector, camera);
        if (state.speech != null && state.speechAttachment != null && !state.speechLines.isEmpty()) {
            submitBubble(state, poseStack, collector, camera);
        }
    }

    private void submitBubble(
            StoryNpcRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState camera
    ) {
        Font font = getFont();
        int[] widths = new int[state.speechLines.size()];
        for (int i = 0; i < widths.length; i++) widths[i] = font.width(state.speechLines.get(i));
        // The box size comes from the measured line widths, and the same widths centre each line
        // below.
        BubbleLayout layout = BubbleLayout.of(widths);

        int alpha = Math.round(255 * StorySpeech.fade(state.speechTicksLeft));
        // Next to invisible, so no draw call.
        if (alpha < 4) return;

        poseStack.pushPose();
        poseStack.translate(
                state.speechAttachment.x,
                state.speechAttachment.y + HEIGHT_ABOVE_NAME_TAG,
                state.speechAttachment.z
        );
        // Its plane always faces the camera, like the vanilla name tag.
        poseStack.mulPose(new Matrix4f().rotation(camera.orientation));
        float size = PIXEL * state.speechScale;
        // The negative Y flips the axis so y grows downward, as in GUI pixels. At a speech scale
        // of 1, one pixel is 0.025 blocks, which makes 40 pixels a block.
        poseStack.scale(size, -size, size);

        // The fade applies to the box as well as the text.
        int white = alpha << 24 | 0xFFFFFF;
        // The box is centred on x. Its bottom edge sits 5 pixels above the origin, overlapping the
        // 6-pixel tail by 1 so the two join. For a height of 20, the top is at -25.
        float left = -layout.width() / 2f;
        float bottom = -5f;
        float top = bottom - layout.height();

        // The nine-slice reports each patch in box-local coordinates, and left and top shift it
        // into place.
        collector.submitCustomGeometry(
                poseStack,
                RenderTypes.text(BUBBLE.texture()),
                (pose, buffer) -> BUBBLE.patches(
                        0,
                        0,
                        layout.width(),
                        layout.height(),
                        (px, py, pw, ph, u0, u1, v0, v1) -> quad(
                                pose,
                                buffer,
                                left + px,
                                top + py,
                                left + px + pw,
                                top + py + ph,
                                u0,
                                u1,
                                v0,
                                v1,
                                white
                        )
                )
        );

        // The tail uses the whole texture, from 0 to 1 in both u and v.
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TAIL), (pose, buffer) -> quad(
                pose,
                buffer,
                -TAIL_WIDTH / 2f,
                -TAIL_HEIGHT,
                TAIL_WIDTH / 2f,
                0,
                0,
                1,
                0,
                1,
                white
        ));

        // A hair forward of the box, so no depth test needs silencing.
        poseStack.translate(0, 0, TEXT_LIFT);
        // Centres the text block vertically in the box, at 9 pixels per line.
        float textTop = top + (layout.height() - widths.length * 9) / 2;
        for (int i = 0; i < widths.length; i++) {
            // Each line is centred on its own width and drawn unshadowed at full brightness. The
            // fade alpha is combined with the text colour.
            collector.submitText(
                    poseStack,
                    -widths[i] / 2f,
                    textTop + i * 9,
                    state.speechLines.get(i),
                    false,
                    Font.DisplayMode.NORMAL,
                    FULL_BRIGHT,
                    alpha << 24 | TEXT_COLOR,
                    0,
                    0
            );
        }

        // Restores the pose so later submissions aren't shifted into bubble space.
        poseStack.popPose();
    }

    /** One fullbright textured quad, corners clockwise from top left. */
    public static void quad(
            PoseStack.Pose pose,
            VertexConsumer buffer,
            float x0,
            float y0,
            float x1,
            float y1,
            float u0,
            float u1,
            float v0,
            float v1,
            int color
    ) {
        // The quad lies flat at z 0, with each corner taking the matching corner of the UV
        // rectangle.
        buffer.addVertex(pose, x0, y0, 0).setColor(color).setUv(u0, v0).setLight(FULL_BRIGHT);
        buffer.addVertex(pose, x0, y1, 0).setColor(color).setUv(u0, v1).setLight(FULL_BRIGHT);
        buffer.addVertex(pose, x1, y1, 0).setColor(color).setUv(u1, v1).setLight(FULL_BRIGHT);
        buffer.addVertex(pose, x1, y0, 0).setColor(color).setUv(u1, v0).setLight(FULL_BRIGHT);
    }

    /** A sitting panda tips back onto its haunches. */
    @Override
    protected void setupRotations(
            StoryNpcRenderState state,
            PoseStack poseStack,
            float bodyRot,
            float entityScale
    ) {
        super.setupRotations(state, poseStack, bodyRot, entityScale);
        // Reads the model submit just swapped in, so only panda rigs tip.
        if (state.sitAmount > 0 && model.isPanda()) {
            float scale = model.scale();
            // Lifts by 0.8 blocks per unit of sit and per unit of model scale, then pitches from
            // xRot to xRot plus 90 degrees. It then drops 1 block in the tipped frame. At a sit of
            // 1 and a scale of 1, this is up 0.8, a full 90 degrees past xRot, then down 1.
            poseStack.translate(0, 0.8f * state.sitAmount * scale, 0);
            poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(
                    Mth.lerp(state.sitAmount, state.xRot, state.xRot + 90f))));
            poseStack.translate(0, -1 * state.sitAmount * scale, 0);
        }
    }

    /** Applies the model's own scale. */
    @Override
    protected void scale(StoryNpcRenderState state, PoseStack poseStack) {
        float scale = model.scale();
        // A scale of 1 skips the call.
        if (scale != 1) {
            poseStack.scale(scale, scale, scale);
        }
    }

    @Override
    protected float getShadowRadius(StoryNpcRenderState state) {
        // A box narrower than a player's casts a smaller shadow.
        return super.getShadowRadius(state) * Math.min(1, state.boundingBoxWidth / 0.6f);
    }

    @Override
    public Identifier getTextureLocation(StoryNpcRenderState state) {
        // Falls back to the default player skin when the entity gives no texture.
        return state.texture != null ? state.texture : DefaultPlayerSkin.getDefaultTexture();
    }
}
