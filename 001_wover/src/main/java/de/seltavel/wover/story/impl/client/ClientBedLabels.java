/*
 * Keeps a client-side map from bed head position to a resident name and a fade opacity. `receive`
 * fills the map from bed-claim payloads, and `clear` empties it. `render` runs each frame: it
 * measures the time since the previous call and decides for each bed whether its label should
 * show. A label shows when the bed is looked at or near, and no story NPC sleeps there. `render`
 * then moves the label's opacity toward that target and passes visible labels to `submit`, which
 * draws a camera-facing bubble with the translated text.
 */
package de.seltavel.wover.story.impl.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.client.model.BubbleLayout;
import de.seltavel.wover.story.impl.client.model.StoryNpcRenderer;
import de.seltavel.wover.story.impl.net.BedClaimsPayload;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Floating name labels over named beds: a bed names the resident it is
 * claimed by while someone looks at it (or stands close to it), and hides
 * while a story NPC sleeps there. Labels fade in and out.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientBedLabels {
    /**
     * The entry is mutable so that a re-claim replaces only the name and the current alpha
     * survives, which stops the fade from restarting.
     */
    private static final class Label {
        Component name;
        /**
         * Starts at 0, so a newly received label fades in from invisible.
         */
        float alpha;

        Label(Component name) {
            this.name = name;
        }
    }

    private static final Map<BlockPos, Label> LABELS = new HashMap<>();

    private static final float PIXEL = 0.0175f;
    private static final int TEXT_COLOR = 0xe8e2d0;
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final double HEIGHT = 0.9;

    /**
     * Zero means no frame has been measured yet.
     */
    private static long lastNanos;

    private ClientBedLabels() {
    }

    /** Applies received claims; a claim without a name removes its label. */
    public static void receive(BedClaimsPayload payload) {
        // A replacing payload is a full snapshot, so beds missing from it lose their label;
        // otherwise the claims only change the beds they name.
        if (payload.replace()) {
            LABELS.clear();
        }
        for (BedClaimsPayload.Claim claim : payload.claims()) {
            if (claim.name().isEmpty()) {
                LABELS.remove(claim.pos());
                continue;
            }
            Label known = LABELS.get(claim.pos());
            if (known != null) {
                known.name = claim.name().get();
            } else {
                // The key is copied to an immutable position, because a mutable `BlockPos` changed
                // after insertion would no longer hash to its entry.
                LABELS.put(claim.pos().immutable(), new Label(claim.name().get()));
            }
        }
    }

    /** Removes every label. */
    public static void clear() {
        LABELS.clear();
    }

    /** Number of known labels. */
    public static int size() {
        return LABELS.size();
    }

    /** Fades and renders the labels. */
    public static void render(LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.nanoTime();
        // The first frame yields 0, so there is no fade step. At 60 fps the gap is about 0.0167 s,
        // a step of about 0.067 opacity. A long stall is capped at 0.25 s, which equals one full
        // fade.
        float seconds = lastNanos == 0L ? 0f : Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
        // The clock advances before the early return, so the first frame after labels arrive does
        // not see a stale gap.
        lastNanos = now;
        if (LABELS.isEmpty() || minecraft.level == null || minecraft.player == null) {
            return;
        }
        Vec3 camera = context.levelState().cameraRenderState.pos;
        Quaternionf orientation = context.levelState().cameraRenderState.orientation;
        BlockPos looked = null;
        if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            looked = hit.getBlockPos();
        }
        Font font = minecraft.font;
        PoseStack poseStack = context.poseStack();

        for (Map.Entry<BlockPos, Label> entry : LABELS.entrySet()) {
            BlockPos head = entry.getKey();
            Label label = entry.getValue();
            Vec3 centre = Vec3.atCenterOf(head);
            // Aiming at the head itself counts as looking. So does aiming at a bed block one step
            // away, which is how aiming at the foot still shows the head's label.
            boolean looking = looked != null && (looked.equals(head)
                    || (looked.distManhattan(head) == 1
                    && minecraft.level.getBlockState(looked).is(BlockTags.BEDS)));
            boolean show = BedLabelMath.shouldShow(minecraft.player.distanceToSqr(centre), looking)
                    && !occupied(minecraft, head);
            // Opacity updates even while hidden, so labels fade out instead of vanishing.
            label.alpha = BedLabelMath.approach(label.alpha, show, seconds);
            if (label.alpha < BedLabelMath.MIN_ALPHA) {
                continue;
            }
            // The position is passed relative to the camera, because the pose stack is
            // camera-relative.
            submit(context, font, poseStack, label, centre.subtract(camera), orientation);
        }
    }

    /** Whether an NPC sleeps on this bed. */
    private static boolean occupied(Minecraft minecraft, BlockPos head) {
        // Searches story NPCs within 1.5 blocks around the head and matches their sleeping
        // position against the head exactly.
        return !minecraft.level.getEntitiesOfClass(StoryNpc.class, new AABB(head).inflate(1.5),
                npc -> npc.getSleepingPos().map(head::equals).orElse(false)).isEmpty();
    }

    private static void submit(
            LevelRenderContext context,
            Font font,
            PoseStack poseStack,
            Label label,
            Vec3 offset,
            Quaternionf orientation
    ) {
        // The name goes through `getString`, so its styling is flattened to plain text before
        // bidirectional reordering.
        FormattedCharSequence line = Language.getInstance().getVisualOrder(
                FormattedText.of(Component.translatable("wover.story.bed.home",
                        label.name).getString()));
        SubmitNodeCollector collector = context.submitNodeCollector();
        int width = font.width(line);
        BubbleLayout layout = BubbleLayout.of(width);
        // Example: an alpha of 0.5 rounds to 128, which is then shifted into the top byte of the
        // ARGB colours.
        int alpha = Math.round(255 * label.alpha);
        int white = alpha << 24 | 0xFFFFFF;

        poseStack.pushPose();
        poseStack.translate(offset.x, offset.y + HEIGHT, offset.z);
        // Rotating by the camera orientation makes the label face the viewer.
        poseStack.mulPose(new Matrix4f().rotation(orientation));
        // The negative y scale flips font coordinates, which grow downward, into world up.
        poseStack.scale(PIXEL, -PIXEL, PIXEL);

        // These offsets centre the bubble's patches on the label origin.
        float left = -layout.width() / 2f;
        float top = -layout.height() / 2f;
        collector.submitCustomGeometry(poseStack,
                RenderTypes.text(StoryNpcRenderer.BUBBLE.texture()),
                (pose, buffer) -> StoryNpcRenderer.BUBBLE.patches(0, 0, layout.width(), layout.height(),
                        (px, py, pw, ph, u0, u1, v0, v1) ->
                                StoryNpcRenderer.quad(pose, buffer, left + px, top + py,
                                        left + px + pw, top + py + ph, u0, u1, v0, v1, white)));
        // Moves the text off the bubble's plane so the two do not share depth.
        poseStack.translate(0f, 0f, 0.4f);
        // Centres a 9-pixel line vertically. Example: a bubble height of 21 gives top -10.5, so y
        // = -10.5 + 6 = -4.5.
        collector.submitText(poseStack, -width / 2f, top + (layout.height() - 9) / 2f, line,
                false, Font.DisplayMode.NORMAL, FULL_BRIGHT, alpha << 24 | TEXT_COLOR, 0, 0);
        poseStack.popPose();
    }
}
