/*
 * Keeps a client-side map from bed head positions to display names and draws each entry as a
 * camera-facing speech bubble above its bed. receive applies claim batches from the server to the
 * map, and can empty it first. render runs once per level render. For each entry it decides
 * visibility from the player's distance, the crosshair target and whether a story NPC sleeps
 * there. It then eases that label's alpha toward shown or hidden through BedLabelMath and hands
 * the drawing to submit. Fade state lives on each Label and carries across frames, so it starts
 * over only when an entry is removed or the map is cleared.
 */
package de.seltavel.wover.story.impl.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.client.model.BubbleLayout;
import de.seltavel.wover.story.impl.client.model.StoryNpcRenderer;
import de.seltavel.wover.story.impl.net.BedClaimsPayload;
import de.seltavel.wunderlib.loader.api.client.LevelRenderEvents;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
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
import org.joml.Quaternionf;

/**
 * Client-side store for bed name labels, drawn as floating world labels
 * that fade in and out depending on distance and whether the player is
 * looking at the bed.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientBedLabels {

    /**
     * Mutable per-bed entry: receive can swap the name in place, and alpha carries the fade level
     * from frame to frame, so renaming a bed does not restart its fade.
     */
    private static final class Label {
        Component name;
        float alpha;

        Label(Component name) {this.name = name;}
    }

    /**
     * Keyed by the bed head position; receive stores immutable copies of the keys so a mutable
     * BlockPos changed later cannot break the hash lookups.
     */
    private static final Map<BlockPos, Label> LABELS = new HashMap<>();

    /**
     * One pixel in world units.
     */
    private static final float PIXEL = 0.0175f;
    /**
     * Packed RGB with an empty alpha byte; submit ORs the current fade alpha into the top byte.
     */
    private static final int TEXT_COLOR = 0xE8E2D0;
    private static final int FULL_BRIGHT = 0x00F000F0;

    /** World-space height above the bed-center block where the bubble floats. */
    private static final double HEIGHT = 0.9;

    /**
     * Timestamp of the previous render call; zero means no frame has been seen yet, which makes
     * the first frame's fade step zero.
     */
    private static long lastNanos;

    private ClientBedLabels() {
    }

    /**
     * With replace set, the batch is a full snapshot and the map is emptied first; otherwise it is
     * a delta. An absent name removes the bed. A present name either renames an existing entry,
     * keeping its alpha, or adds a new entry that starts at alpha 0.
     */
    public static void receive(BedClaimsPayload payload) {
        if (payload.replace()) {
            LABELS.clear();
        }
        for (BedClaimsPayload.Claim claim : payload.claims()) {
            if (claim.name().isEmpty()) {
                LABELS.remove(claim.pos());
            } else {
                Label known = LABELS.get(claim.pos());
                if (known != null) {
                    known.name = claim.name().get();
                } else {
                    LABELS.put(claim.pos().immutable(), new Label(claim.name().get()));
                }
            }
        }
    }

    public static void clear() {
        LABELS.clear();
    }

    public static int size() {
        return LABELS.size();
    }

    public static void render(LevelRenderEvents.LevelRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        // Clamp the frame delta so a long stall does not jump the fade.
        long now = System.nanoTime();
        // Frame delta in seconds, capped at 0.25; for example, a one-second stall yields 0.25, and
        // the very first call yields 0.
        float seconds = lastNanos == 0L ? 0f : Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
        // Stored before the early return so the clock keeps running while there are no labels, and
        // the next frame's delta covers one frame rather than the whole idle period.
        lastNanos = now;

        if (LABELS.isEmpty() || minecraft.level == null || minecraft.player == null) {
            return;
        }
        Vec3 camera = context.levelState().cameraRenderState.pos;
        Quaternionf orientation = context.levelState().cameraRenderState.orientation;

        // The block under the crosshair, if any.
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

            // Looking counts when the crosshair is on the head block itself, or on a bed block one
            // Manhattan step away, so aiming at the other half of the bed also reveals the label.
            boolean looking = looked != null
                    && (looked.equals(head)
                    || (looked.distManhattan(head) == 1
                    && minecraft.level.getBlockState(looked).is(BlockTags.BEDS)));
            boolean show = BedLabelMath.shouldShow(minecraft.player.distanceToSqr(centre), looking)
                    // Hide the label while a story NPC sleeps in the bed.
                    && !occupied(minecraft, head);
            // Alpha advances even while hidden so labels fade out instead of vanishing; below 0.02
            // a label is treated as invisible and gets no geometry.
            label.alpha = BedLabelMath.approach(label.alpha, show, seconds);
            if (label.alpha < 0.02f) {
                continue;
            }
            // The bed centre is converted to an offset from the camera before drawing, because the
            // pose stack is positioned relative to the camera.
            submit(context, font, poseStack, label, centre.subtract(camera), orientation);
        }
    }

    /**
     * True when at least one story NPC near the head block (its box grown by 1.5 blocks) reports
     * exactly this position as its sleeping position.
     */
    private static boolean occupied(Minecraft minecraft, BlockPos head) {
        return !minecraft.level.getEntitiesOfClass(
                StoryNpc.class, new AABB(head).inflate(1.5),
                npc -> npc.getSleepingPos().map(head::equals).orElse(false)
        ).isEmpty();
    }

    private static void submit(
            LevelRenderEvents.LevelRenderContext context,
            Font font, PoseStack poseStack, Label label,
            Vec3 offset, Quaternionf orientation
    ) {
        // The name is wrapped in the translated home line and flattened to a plain string, so
        // styles on the name are dropped before measuring and layout.
        FormattedCharSequence line = Language.getInstance().getVisualOrder(FormattedText.of(
                Component.translatable("wover.story.bed.home", label.name).getString()
        ));
        SubmitNodeCollector collector = context.submitNodeCollector();
        int width = font.width(line);
        BubbleLayout layout = BubbleLayout.of(width);
        // Maps label.alpha from 0..1 to a byte in the top eight bits; for example, alpha 0.5
        // rounds to 128, giving 0x80000000 to OR into both colours.
        int alpha = Math.round(255f * label.alpha);
        int a = alpha << 24;

        poseStack.pushPose();
        poseStack.translate(offset.x, offset.y + HEIGHT, offset.z);
        // Rotating by the camera orientation keeps the bubble facing the camera. The negative Y
        // scale makes larger y go downward as in GUI coordinates, and PIXEL turns one unit into
        // one bubble pixel.
        poseStack.mulPose(new org.joml.Matrix4f().rotation(orientation));
        poseStack.scale(PIXEL, -PIXEL, PIXEL);

        // Puts the bubble's centre at the origin; the layout sizes are in pixels.
        float left = -layout.width() / 2f;
        float top = -layout.height() / 2f;
        collector.submitCustomGeometry(
                poseStack, net.minecraft.client.renderer.rendertype.RenderTypes.text(StoryNpcRenderer.BUBBLE.texture()),
                (pose, buffer) -> StoryNpcRenderer.BUBBLE.patches(
                        0, 0, layout.width(), layout.height(),
                        (px, py, pw, ph, u0, u1, v0, v1) -> StoryNpcRenderer.quad(
                                pose, buffer,
                                left + px, top + py, left + px + pw, top + py + ph,
                                u0, u1, v0, v1, 0xFFFFFF | a
                        )
                )
        );
        // Shifts the text off the bubble's plane so the two are not drawn at the same depth.
        poseStack.translate(0f, 0f, 0.4f);
        // Centres the text on its own width, and vertically inside the bubble, treating a text
        // line as 9 pixels tall.
        collector.submitText(
                poseStack, -width / 2f, top + (layout.height() - 9) / 2f,
                line, false, Font.DisplayMode.NORMAL, FULL_BRIGHT, TEXT_COLOR | a, 0, 0
        );
        poseStack.popPose();
    }
}
