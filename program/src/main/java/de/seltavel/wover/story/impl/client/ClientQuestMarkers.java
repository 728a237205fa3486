/*
 * Stores the latest quest marks from the server, keyed by NPC character identifier. It draws a
 * bobbing, camera-facing icon above each nearby story NPC that has a mark. receive replaces the
 * whole map, and markOf answers lookups for other client code. render scans story NPCs within 64
 * blocks of the player and skips those that are unmarked, invisible, sleeping or removed. It fades
 * each icon by its distance to the camera, with bounce and fade taken from QuestMarkerMath.
 */
package de.seltavel.wover.story.impl.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.client.model.StoryNpcRenderer;
import de.seltavel.wover.story.impl.net.QuestMarkersPayload;
import de.seltavel.wunderlib.loader.api.client.LevelRenderEvents;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.joml.Quaternionf;

/**
 * Holds the quest marks of story NPCs and renders them as floating icons
 * above the NPCs.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientQuestMarkers {
    private static final Identifier OFFER = LibWoverStory.C.id("textures/gui/story/quest_marker_offer.png");
    private static final Identifier GIFT = LibWoverStory.C.id("textures/gui/story/quest_marker_gift.png");
    private static final Identifier STEP = LibWoverStory.C.id("textures/gui/story/quest_marker_step.png");

    /**
     * One icon pixel in world units: the 16x16 icon spans 0.5 world units.
     */
    private static final float PIXEL = 2.5f / 80f;
    /** How high the icon floats above the top of the NPC's bounding box. */
    private static final double GAP = 0.45;

    /**
     * Only marks other than NONE are stored, so a missing key and NONE mean the same thing to
     * markOf.
     */
    private static final Map<Identifier, QuestMarkersPayload.Mark> MARKS = new HashMap<>();

    private ClientQuestMarkers() {
    }

    public static void receive(QuestMarkersPayload payload) {
        // Each payload is a full snapshot that replaces the previous marks.
        MARKS.clear();
        for (QuestMarkersPayload.Entry e : payload.marks()) {
            if (e.mark() != QuestMarkersPayload.Mark.NONE) {
                MARKS.put(e.npc(), e.mark());
            }
        }
    }

    public static void clear() {
        MARKS.clear();
    }

    /** The sprite a mark shows. */
    static Identifier texture(QuestMarkersPayload.Mark mark) {
        // OFFER and TURN_IN share the offer sprite, GIFT has its own, and every other mark falls
        // back to the step sprite.
        return switch (mark) {
            case OFFER, TURN_IN -> OFFER;
            case GIFT -> GIFT;
            default -> STEP;
        };
    }

    /** The marker for a story NPC, or NONE if it has none. */
    public static QuestMarkersPayload.Mark markOf(Identifier npc) {
        return MARKS.getOrDefault(npc, QuestMarkersPayload.Mark.NONE);
    }

    public static void render(LevelRenderEvents.LevelRenderContext context) {
        if (MARKS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        Vec3 camera = context.levelState().cameraRenderState.pos;
        Quaternionf orientation = context.levelState().cameraRenderState.orientation;
        // The partial tick keeps the clock and NPC positions smooth between game ticks. seconds is
        // game time divided by 20 ticks per second; for example, tick 100 at partial 0.5 gives
        // 5.025.
        float pt = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double seconds = (minecraft.level.getGameTime() + pt) / 20.0;
        PoseStack poseStack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();

        // Only NPCs inside a box reaching 64 blocks around the player are considered; NPCs farther
        // away show no marker even when marked.
        for (StoryNpc npc : minecraft.level.getEntitiesOfClass(
                StoryNpc.class, minecraft.player.getBoundingBox().inflate(64.0))) {
            // Invisible, sleeping and removed NPCs get no marker.
            if (npc.isInvisible() || npc.isSleeping() || npc.isRemoved()) {
                continue;
            }
            // NPCs without a character id count as unmarked.
            QuestMarkersPayload.Mark mark = npc.characterId()
                    .map(ClientQuestMarkers::markOf)
                    .orElse(QuestMarkersPayload.Mark.NONE);
            if (mark == QuestMarkersPayload.Mark.NONE) {
                continue;
            }

            // The base height is the top of the bounding box plus GAP. Each NPC's bounce phase is
            // offset by 0.37 seconds per entity id, so neighbouring NPCs do not bob in step.
            Vec3 world = npc.getPosition(pt).add(0.0, npc.getBbHeight() + GAP
                    + QuestMarkerMath.bounce(seconds + npc.getId() * 0.37), 0.0);
            // Fade markers by their distance to the camera.
            float alpha = QuestMarkerMath.alpha(world.distanceToSqr(camera));
            // Markers that are almost transparent are skipped, so no geometry is submitted for
            // them.
            if (alpha <= 0.02f) {
                continue;
            }
            // Puts the alpha byte over white; for example, alpha 1 gives 0xFFFFFFFF, so the icon
            // texture is tinted only by transparency.
            int color = (Math.round(255f * alpha) << 24) | 0xFFFFFF;
            Vec3 offset = world.subtract(camera);
            poseStack.pushPose();
            poseStack.translate(offset.x, offset.y, offset.z);
            poseStack.mulPose(new org.joml.Matrix4f().rotation(orientation));
            poseStack.scale(PIXEL, -PIXEL, PIXEL);
            // The quad spans -8 to 8 icon pixels, centred on the anchor point, and maps the whole
            // texture (u and v from 0 to 1).
            collector.submitCustomGeometry(
                    poseStack, net.minecraft.client.renderer.rendertype.RenderTypes.text(texture(mark)),
                    (pose, buffer) -> StoryNpcRenderer.quad(
                            pose, buffer, -8f, -8f, 8f, 8f,
                            0f, 1f, 0f, 1f, color
                    )
            );
            poseStack.popPose();
        }
    }
}
