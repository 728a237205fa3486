package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.net.RelationshipBarPayload;
import de.seltavel.wover.story.impl.net.RelationshipBarRequestPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.ClientNetworkRegistry;
import de.seltavel.wunderlib.network.NetworkRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// The client side of the relationship HUD: a small bar panel that pops up while the player
/// sneaks and looks at a {@link StoryNpc}. The panel shows the target's value on the bar plus
/// their portrait and stage name, centered below the crosshair.
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientRelationshipBar {
    static final int WIDTH = 120;
    static final int HEIGHT = 5;
    static final int ICON = 4;
    // Source size of the stage marker textures:
    private static final int ICON_SOURCE = 8;
    private static final int POINTER_OVERSHOOT = 2;
    private static final int POINTER_WIDTH = 3;
    private static final int OFFSET_Y = 16;
    private static final int PADDING = 4;
    private static final float TEXT_SCALE = 0.75F;
    // Ticks the panel lingers after the looked-at entity is lost, to bridge raycast gaps:
    private static final int LINGER_TICKS = 5;
    private static final int COLOR_PANEL = 0xB0100D09;
    public static final int COLOR_BAR = -0xE3E7EE;
    public static final int COLOR_LINE = -0x959CB1;
    public static final int COLOR_FRAME = -0x171D30;
    // Color of the target's name:
    private static final int COLOR_NAME = -0x4A5063;

    @Nullable
    private static Identifier target;
    @Nullable
    private static Integer value;
    private static int lost;

    public static final int BAR_BLOCK_HEIGHT = 15;

    private ClientRelationshipBar() {
    }

    /// Drops any tracked target.
    public static void clear() {
        target = null;
        value = null;
        lost = 0;
    }

    /// Per client tick: sneaking and looking at a [StoryNpc] starts tracking them (a new target
    /// asks the server for the value); hysteresis bridges brief raycast gaps.
    public static void tick(Minecraft client) {
        Player player = client.player;

        // A missing player or level, an open screen or releasing sneak clears at once, with no
        // linger.
        if (player == null || client.level == null || client.gui.screen() != null || !player.isShiftKeyDown()) {
            clear();
            return;
        }

        Identifier looked = lookedAt(client, player);

        if (looked == null) {
            // Clears only after more than LINGER_TICKS misses in a row, so on the sixth tick;
            // until then the old target and value stay shown.
            if (++lost > LINGER_TICKS) {
                clear();
            }
            return;
        }

        lost = 0;

        // Same target as before: no new request, so the server is asked once per target rather
        // than every tick.
        if (looked.equals(target)) {
            return;
        }

        target = looked;
        // Dropping the old value hides the panel until the reply for the new target arrives.
        value = null;
        request(looked);
    }

    /// Value received: takes it if it's for the current target.
    public static void receive(RelationshipBarPayload payload) {
        // A late reply for a target the player has since looked away from is ignored.
        if (payload.npc().equals(target)) {
            value = payload.value().orElse(null);
        }
    }

    /// Value changed server-side: patches the known value of the current target, or asks for it
    /// if none has arrived yet.
    public static void changed(Identifier npc, int value) {
        if (!npc.equals(target)) {
            return;
        }

        // Only a value already received is patched; with none yet, the full value is asked for
        // again.
        if (ClientRelationshipBar.value != null) {
            ClientRelationshipBar.value = value;
        } else {
            request(npc);
        }
    }

    private static void request(Identifier npc) {
        // If the server does not accept the request channel, nothing is sent and the panel never
        // appears.
        if (ClientNetworkRegistry.canSend(StoryMessages.RELATIONSHIP_BAR_REQUEST)) {
            NetworkRegistry.sendToServer(StoryMessages.RELATIONSHIP_BAR_REQUEST, new RelationshipBarRequestPayload(npc));
        }
    }

    /// The character id of the [StoryNpc] the player looks at within reach, or null; a block in
    /// between limits how far the entity search goes.
    @Nullable
    private static Identifier lookedAt(Minecraft client, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 view = eye.add(player.getViewVector(1.0f).scale(8.0));

        BlockHitResult blocked = client.level.clip(new ClipContext(
                eye, view, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        ));

        // Squared distance limit: the full reach, or up to the block that was hit.
        double reach = blocked.getType() == HitResult.Type.MISS
                ? 8.0 * 8.0
                : eye.distanceToSqr(blocked.getLocation());

        // The box covers the whole look ray plus one block on every side, so entities near the ray
        // are candidates.
        AABB box = player.getBoundingBox().expandTowards(view.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                player, eye, view, box, e -> e instanceof StoryNpc && !e.isSpectator(), reach
        );

        if (hit == null) {
            return null;
        }

        Entity hitEntity = hit.getEntity();
        // An NPC with no character id counts as looking at nothing.
        return hitEntity instanceof StoryNpc npc ? npc.characterId().orElse(null) : null;
    }

    /// The relationship bar for [value] with its top-left at (x, y) and [width] pixels wide:
    /// the stage marker icons in a row above, the framed bar with stage dividers, and the
    /// value pointer.
    public static void drawBar(GuiGraphicsExtractor graphics, int x, int y, int width, int value) {
        // Icon row, a 1px gap, then room for the pointer's overshoot: y + 4 + 1 + 2 = y + 7.
        final int barY = y + ICON + 1 + POINTER_OVERSHOOT;

        graphics.fill(x - 1, barY - 1, x + width + 1, barY + HEIGHT + 1, COLOR_FRAME);
        graphics.fill(x, barY, x + width, barY + HEIGHT, COLOR_BAR);

        for (RelationshipStage stage : RelationshipStage.values()) {
            if (stage != RelationshipStage.ABYSMAL) {
                int lineX = x + RelationshipBarMath.lowerBorder(stage, width);
                graphics.fill(lineX, barY, lineX + 1, barY + HEIGHT, COLOR_LINE);
            }
        }

        for (RelationshipStage stage : RelationshipBarMath.markers()) {
            // markers() must yield only stages that have an icon, or this throws.
            RelationshipStage.Icon icon = stage.icon().orElseThrow();
            int markerX = x + RelationshipBarMath.stageStart(stage, width);
            // Centered on the stage start, kept inside the bar:
            int iconX = Math.max(x, Math.min(x + width - ICON, markerX - ICON / 2));
            graphics.blit(RenderPipelines.GUI_TEXTURED, icon.texture(), iconX, y, 0.0F, 0.0F,
                    ICON, ICON, ICON_SOURCE, ICON_SOURCE, ICON_SOURCE, ICON_SOURCE);
        }

        // Shifted left by one so the 3px pointer is centered on the value's pixel: offset 60
        // covers 59 to 61.
        int pointerX = x + RelationshipBarMath.x(value, width) - 1;
        // A 1px outline in bar color is drawn first, then the pointer in frame color inside it.
        graphics.fill(pointerX - 1, barY - POINTER_OVERSHOOT - 1, pointerX + POINTER_WIDTH + 1, barY + HEIGHT + POINTER_OVERSHOOT + 1, COLOR_BAR);
        graphics.fill(pointerX, barY - POINTER_OVERSHOOT, pointerX + POINTER_WIDTH, barY + HEIGHT + POINTER_OVERSHOOT, COLOR_FRAME);
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Identifier npc = target;
        Integer current = value;
        Minecraft client = Minecraft.getInstance();

        // Nothing is drawn while the value is still null.
        if (npc == null || current == null || client.gui.hud.isHidden() || client.gui.screen() != null) {
            return;
        }
        Font font = client.font;
        RelationshipStage stage = RelationshipStage.of(current);
        // An id "ns:a/b" gives the key "npc.ns.a.b".
        String name = Component.translatable(
                "npc." + npc.getNamespace() + "." + npc.getPath().replace('/', '.')
        ).getString();
        String stageName = Component.translatable(stage.translationKey()).getString();

        // Portrait cell leading the text row:
        int hd = 11;
        int rw = Math.round((font.width(name) + font.width("  ") + font.width(stageName)) * TEXT_SCALE);
        // Never narrower than the bar plus padding: 120 + 8 = 128.
        int w = Math.max(WIDTH, hd + rw) + PADDING * 2;
        // Text row offset below the panel padding, and the full panel height:
        int textTop = 17;
        int h = 33;
        int x = (graphics.guiWidth() - w) / 2;
        int y = graphics.guiHeight() / 2 + OFFSET_Y;
        int barX = x + (w - WIDTH) / 2;

        graphics.fill(x, y, x + w, y + h, COLOR_PANEL);
        drawBar(graphics, barX, y + PADDING, WIDTH, current);

        // The portrait (if any) followed by the name and the stage, centered under the bar:
        int textY = y + PADDING + textTop;
        int rowX = x + (w - (hd + rw)) / 2;
        boolean face = ClientNpcHeads.drawFace(graphics, npc, rowX, textY);
        int textStartX = rowX + (face ? hd : 0);
        // Values above 20 and below -20 get their own colors; the alpha is forced opaque.
        int stageColor = 0xFF000000 | (current > 20 ? 0xE8E2D0 : current < -20 ? 0xD06A5A : 0xB5AF9D);

        graphics.pose().pushMatrix();
        // Translate first, then scale, so the stage name's offset is in unscaled font units and
        // shrinks with the text.
        graphics.pose().translate(textStartX, textY + 1.5F);
        graphics.pose().scale(TEXT_SCALE, TEXT_SCALE);
        graphics.text(font, name, 0, 0, COLOR_NAME, false);
        graphics.text(font, stageName, font.width(name + "  "), 0, stageColor, false);
        graphics.pose().popMatrix();
    }
}
