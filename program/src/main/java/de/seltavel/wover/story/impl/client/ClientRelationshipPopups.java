/*
 * Turns relationship changes, item exchanges and quest updates into chat lines and fading popups,
 * then draws those popups every frame. Each receive method builds one variant of the sealed Entry
 * type and adds it, stamped with Util.getMillis(), to a single static queue. The same queue is
 * read by render on the HUD and by renderInDialog inside the story dialog. Both expire old
 * entries, then drawAll asks the queue for each popup's alpha and vertical offset and passes it to
 * the painter for its type. Each painter measures its text first, sizes the bubble from it and
 * right-aligns it to the given edge.
 */
package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.impl.client.model.NpcModels;
import de.seltavel.wover.story.impl.client.model.StoryNpcRenderer;
import de.seltavel.wover.story.impl.net.ItemToastPayload;
import de.seltavel.wover.story.impl.net.RelationshipPayload;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client-side relationship popups: relationship changes, item exchanges and quest headlines, stacked in
 * a queue and faded out over time.
 * <p>Both relationship and item messages are also written to the in-game chat (including when the popups
 * are disabled), so the history stays readable.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientRelationshipPopups {
    /**
     * Colour of the bold amount when the delta is positive; zero and negative deltas use
     * COLOR_LOSS. Both are plain RGB, and the painters OR the fade alpha into the top byte.
     */
    public static final int COLOR_GAIN = 0xE8E2D0;
    public static final int COLOR_LOSS = 0xD06A5A;

    /** Any kind of popup the queue can hold. */
    public sealed interface Entry permits Content, ItemContent, QuestContent {
    }

    /** A signed relationship change for one NPC. */
    public record Content(
            Component name,
            int delta,
            Identifier texture,
            NpcDefinition.Face face,
            int textureWidth,
            int textureHeight,
            String reason
    ) implements Entry {
        /**
         * Builds an entry with an empty reason, which draw treats as having no reason. drawItem
         * uses this constructor to wrap an item popup's NPC face so it can reuse drawFace.
         */
        public Content(Component name, int delta, Identifier texture, NpcDefinition.Face face, int textureWidth,
                       int textureHeight) {
            this(name, delta, texture, face, textureWidth, textureHeight, "");
        }
    }

    /** One item exchanged in dialog (took from / gave to the player). */
    public record ItemContent(
            ItemStack stack,
            Component text,
            Optional<Identifier> texture,
            NpcDefinition.Face face,
            int textureWidth,
            int textureHeight,
            Optional<UUID> player
    ) implements Entry {
    }

    /** A quest headline (name) with the current objective under it. */
    public record QuestContent(Component heading, Component text) implements Entry {
    }

    /**
     * Every popup bubble is this tall, and the 16-pixel face frame is centred in it at (24 - 16) /
     * 2 = 4 pixels from the top.
     */
    static final int HEIGHT = 24;
    private static final int PADDING = 8;
    private static final int FACE_FRAME = 16;
    /**
     * Size of the face drawn inside the frame, which leaves (16 - 12) / 2 = 2 pixels on each side.
     */
    private static final int FACE = 12;
    private static final int GAP = 5;
    private static final float NAME_SCALE = 3f / 4f;
    /** The greyed reason, dropped right after the bold amount at the same scale as the name. */
    private static final float REASON_SCALE = 3f / 4f;
    private static final int REASON_GAP = 3;
    /**
     * Cap on the reason's on-screen width. Because the text is scaled by 0.75, the unscaled cut is
     * at round(64 / 0.75) = 85 pixels.
     */
    private static final int REASON_MAX_WIDTH = 64;
    private static final int COLOR_FRAME_INNER = 0x1C1812;
    private static final int COLOR_NAME = 0xB5AF9D;

    /**
     * This one queue is shared by the HUD and dialog drawing. Entries are stamped with
     * Util.getMillis(), and expire and place are passed that same clock.
     */
    private static final RelationshipPopupQueue<Entry> QUEUE = new RelationshipPopupQueue<>();

    private ClientRelationshipPopups() {
    }

    /**
     * The bar and the cached value are updated before the chat line and the config check, so they
     * stay in sync even when popups are turned off.
     */
    public static void receive(RelationshipPayload payload) {
        ClientRelationshipBar.changed(payload.npc(), payload.value());
        ClientRelationshipValues.changed(payload.npc(), payload.value());

        // Builds the NPC's translation key from its id. For example, namespace "foo" and path
        // "town/smith" give the key "npc.foo.town.smith".
        Component name = Component.translatable("npc." + payload.npc().getNamespace() + "."
                + payload.npc().getPath().replace('/', '.'));

        // Always mirror the change into the in-game chat.
        logToChat(payload.reason()
                .map(reason -> Component.translatable("wover.story.chat.relationship_reason",
                        name, (payload.delta() > 0 ? "+" : "") + payload.delta(), reason))
                .orElse(Component.translatable("wover.story.chat.relationship",
                        name, (payload.delta() > 0 ? "+" : "") + payload.delta())));

        // The popup itself is the part of the feedback the player can turn off.
        if (!StoryClientConfig.get().showRelationshipPopups()) return;

        // textureSize returns width at index 0 and height at index 1. drawFace uses them to map
        // the face's texture coordinates.
        int[] size = NpcModels.textureSize(payload.model());
        Content popup = new Content(name, payload.delta(), payload.texture(), payload.face(), size[0], size[1],
                payload.reason().map(Component::getString).orElse(""));

        // Uses the queue's two-argument add, which applies its default timing; item and quest
        // popups pass their own timing instead.
        QUEUE.add(popup, Util.getMillis());
    }

    /** Log an item exchange in the chat and pop it — with the NPC's face, the player's and an item icon. */
    public static void receiveItem(ItemToastPayload payload) {
        // For example, a stack of 3 becomes "3 x " followed by the hover name, while a single item
        // shows the name alone.
        Component item = itemName(payload.stack());
        // When no NPC is given, the plain translation keys are used and drawItem leaves out the
        // NPC face slot.
        ItemToastPayload.Who who = payload.npc().orElse(null);
        Component name = who == null ? null
                : Component.translatable("npc." + who.npc().getNamespace() + "." + who.npc().getPath().replace('/', '.'));

        // A text sent in the payload wins. Otherwise one of four keys is picked by took and by
        // whether an NPC is known. The argument order differs: took passes (name, item) and got
        // passes (item, name).
        Component text = payload.text().orElseGet(() -> payload.took()
                ? (name == null ? Component.translatable("wover.story.toast.took_plain", item)
                : Component.translatable("wover.story.toast.took", name, item))
                : (name == null ? Component.translatable("wover.story.toast.got_plain", item)
                : Component.translatable("wover.story.toast.got", item, name)));

        logToChat(text);

        // supersede a still-visible copy (rapid re-announcements) instead of stacking them
        String key = text.getString();
        // The match is on the rendered string, so two exchanges with the same wording replace each
        // other even when their stacks differ.
        QUEUE.removeIf(c -> c instanceof ItemContent i && i.text().getString().equals(key));

        // Without an NPC the texture Optional is empty, so drawItem skips the face and never reads
        // these dimensions.
        int[] size = who == null ? new int[]{1, 1} : NpcModels.textureSize(who.model());
        // Item popups use the LONG timing. Unlike receive, this path does not check
        // showRelationshipPopups.
        QUEUE.add(new ItemContent(payload.stack(), text,
                        Optional.ofNullable(who).map(ItemToastPayload.Who::texture),
                        who == null ? NpcDefinition.Face.DEFAULT : who.face(),
                        size[0], size[1], payload.other()),
                Util.getMillis(), RelationshipPopupQueue.Timing.LONG);
    }

    /** Push a quest headline with its current objective (and log it in the chat). */
    public static void receiveQuest(Component heading, Component text) {
        // copy() keeps the appended ": text" off the heading component that is queued on the next
        // line.
        logToChat(heading.copy().append(": ").append(text));
        // Quest popups use the STILL timing and are queued whatever the popup setting is.
        QUEUE.add(new QuestContent(heading, text), Util.getMillis(), RelationshipPopupQueue.Timing.STILL);
    }

    /** Write a line to the player's in-game chat. */
    public static void logToChat(Component text) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player, for example when no world is loaded, the line is dropped.
        if (minecraft.player != null) minecraft.player.sendSystemMessage(text);
    }

    public static Component itemName(ItemStack stack) {
        return stack.getCount() > 1 ? Component.literal(stack.getCount() + " x ").append(stack.getHoverName())
                : stack.getHoverName();
    }

    public static void clear() {
        // Drops every queued popup, both visible and fading.
        QUEUE.clear();
    }

    /** The signed amount, with a leading "+" for gains. */
    public static String text(int delta) {
        // For example, 5 gives "+5", -3 gives "-3" and 0 gives "0".
        return delta > 0 ? ("+" + delta) : Integer.toString(delta);
    }

    /**
     * Draw the stacked popups at the bottom right of the HUD. While a story screen (the dialog) is open,
     * {@link #renderInDialog} draws them instead, so this is a no-op.
     */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // While the HUD is hidden or the dialog is open, this method does not expire entries
        // either; renderInDialog does so when it draws.
        if (minecraft.gui.hud.isHidden() || minecraft.gui.screen() instanceof StoryDialogScreen) return;

        long now = Util.getMillis();
        // Expiring comes before the emptiness check, so a queue that has just drained returns
        // without drawing.
        QUEUE.expire(now);
        if (QUEUE.isEmpty()) return;

        // The top of the stack is measured up from the bottom edge. For example, with a GUI height
        // of 240 it is 240 - 62 - 24 - 52 = 102, and each popup's offset is added to this.
        int start = graphics.guiHeight() - MARGIN_BOTTOM - HEIGHT - 52;
        drawAll(graphics, minecraft.font, graphics.guiWidth() - MARGIN_RIGHT, start, now);
    }

    private static final int MARGIN_RIGHT = 8;
    private static final int MARGIN_BOTTOM = 62;

    /**
     * A fixed height, in GUI pixels, reported for the popup area inside the dialog.
     */
    public static int dialogAreaHeight() {
        return 106;
    }

    /** Draw the stack inside the dialog — called from the dialog's own render pass. */
    public static void renderInDialog(GuiGraphicsExtractor graphics, int right) {
        long now = Util.getMillis();
        QUEUE.expire(now);
        if (QUEUE.isEmpty()) return;

        // Inside the dialog the stack starts at a fixed y of 30, and the caller supplies the right
        // edge.
        drawAll(graphics, Minecraft.getInstance().font, right, 30, now);
    }

    private static void drawAll(GuiGraphicsExtractor graphics, Font font, int right, int start, long now) {
        for (var popup : QUEUE.place(now)) {
            // Popups under 2% opacity are skipped altogether, background included.
            if (popup.alpha() < 0.02f) continue;
            int y = start + Math.round(popup.offset());
            if (popup.content() instanceof Content c) {
                draw(graphics, font, c, right, y, popup.alpha());
            } else if (popup.content() instanceof ItemContent c) {
                drawItem(graphics, font, c, right, y, popup.alpha());
            } else if (popup.content() instanceof QuestContent c) {
                drawQuest(graphics, font, c, right, y, popup.alpha());
            }
        }
    }

    /**
     * Draws a bubble laid out as padding, face frame, gap, text and padding, so its width is 37 +
     * textWidth. For example, an amount 12 wide, no reason and a name measuring 40 (30 once
     * scaled) give textWidth 30 and a width of 67, so x = right - 67.
     */
    private static void draw(
            GuiGraphicsExtractor graphics, Font font, Content content, int right, int y, float opacity
    ) {
        // Maps opacity 0..1 to an alpha byte. For example, 0.5 gives 128, so white is 0x80FFFFFF,
        // and the same byte is ORed into every other colour here.
        int alpha = Math.round(255f * opacity);
        int white = alpha << 24 | 0xFFFFFF;
        int textColor = content.delta() > 0 ? COLOR_GAIN : COLOR_LOSS;

        String number = text(content.delta());
        String name = content.name().getString();
        int nameWidth = Math.round(font.width(name) * NAME_SCALE);
        // The reason is cut to 85 unscaled pixels, so once scaled it fits within about 64.
        String reason = content.reason().isEmpty() ? ""
                : font.plainSubstrByWidth(content.reason(), Math.round(REASON_MAX_WIDTH / REASON_SCALE));
        int numberWidth = font.width(number);
        int reasonWidth = reason.isEmpty() ? 0 : REASON_GAP + Math.round(font.width(reason) * REASON_SCALE);
        // The text column is as wide as the wider of its two rows: the amount plus the reason, or
        // the scaled name.
        int textWidth = Math.max(numberWidth + reasonWidth, nameWidth);
        int width = PADDING + FACE_FRAME + GAP + textWidth + PADDING;
        int x = right - width;

        drawBackground(graphics, x, y, width, HEIGHT, white);

        int frameX = x + PADDING;
        int frameY = y + (HEIGHT - FACE_FRAME) / 2;
        graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, alpha << 24 | 0xE8E2D0);
        graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1,
                alpha << 24 | COLOR_FRAME_INNER);

        int faceX = frameX + (FACE_FRAME - FACE) / 2;
        int faceY = frameY + (FACE_FRAME - FACE) / 2;
        drawFace(graphics, content, faceX, faceY, white);

        // Below alpha 8 only the bubble and the face are drawn; all text is skipped.
        if (alpha < 8) return;

        // name tiny and under the number, in light grey
        int textX = frameX + FACE_FRAME + GAP;
        // The amount is drawn at full scale with a shadow, 4 pixels below the bubble's top.
        graphics.text(font, number, textX, y + 4, alpha << 24 | textColor, true);
        if (!reason.isEmpty()) {
            graphics.pose().pushMatrix();
            // The matrix is translated first and then scaled, so the reason shrinks around its own
            // origin. popMatrix restores the pose for the name drawn next.
            graphics.pose().translate(textX + numberWidth + REASON_GAP, y + 5.5f);
            graphics.pose().scale(REASON_SCALE, REASON_SCALE);
            graphics.text(font, reason, 0, 0, alpha << 24 | COLOR_NAME, false);
            graphics.pose().popMatrix();
        }
        graphics.pose().pushMatrix();
        // The name sits on a second row at y + 14.5, scaled like the reason.
        graphics.pose().translate(textX, y + 14.5f);
        graphics.pose().scale(NAME_SCALE, NAME_SCALE);
        graphics.text(font, name, 0, 0, alpha << 24 | COLOR_NAME, false);
        graphics.pose().popMatrix();
    }

    /** An item exchange: the NPC's face, the player's and an item icon — then the text (up to two lines). */
    private static void drawItem(
            GuiGraphicsExtractor graphics, Font font, ItemContent content, int right, int y, float opacity
    ) {
        int alpha = Math.round(255f * opacity);
        int white = alpha << 24 | 0xFFFFFF;
        // Wraps the text at round(120 / 0.75) = 160 unscaled pixels. Only the first two lines are
        // measured and drawn; any further lines are dropped.
        List<FormattedCharSequence> lines =
                font.split(content.text(), Math.round(ITEM_TEXT_MAX_WIDTH / ITEM_TEXT_SCALE));
        int shown = Math.min(2, lines.size());
        int textWidth = 0;
        for (int i = 0; i < shown; i++) {
            textWidth = Math.max(textWidth, Math.round(font.width(lines.get(i)) * ITEM_TEXT_SCALE));
        }

        boolean face = content.texture().isPresent();
        boolean other = content.player().isPresent();
        boolean icon = !content.stack().isEmpty();
        // Each slot that is present adds 21 pixels. For example, a face, a player and an icon with
        // 100 pixels of text give 8 + 63 + 100 + 8 = 179.
        int width = PADDING + (face ? FACE_FRAME + GAP : 0)
                + (other ? FACE_FRAME + GAP : 0)
                + (icon ? FACE_FRAME + GAP : 0)
                + textWidth + PADDING;
        int x = right - width;

        drawBackground(graphics, x, y, width, HEIGHT, white);

        int frameX = x + PADDING;
        int frameY = y + (HEIGHT - FACE_FRAME) / 2;
        // Slots are laid out left to right as NPC face, player face and item, and frameX moves 21
        // pixels after each one that is drawn.
        if (face) {
            graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, alpha << 24 | 0xE8E2D0);
            graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1,
                    alpha << 24 | COLOR_FRAME_INNER);
            int faceX = frameX + (FACE_FRAME - FACE) / 2;
            int faceY = frameY + (FACE_FRAME - FACE) / 2;
            // Content already knows how to draw any NPC face from (texture, face)
            var npcFace = content.face();
            // The delta of 0 and the name taken from the text are not read by drawFace; only the
            // texture, face and dimensions matter.
            var asFace = new Content(content.text(), 0, content.texture().get(), npcFace,
                    content.textureWidth(), content.textureHeight());
            drawFace(graphics, asFace, faceX, faceY, white);
            frameX += FACE_FRAME + GAP;
        }
        if (other) {
            graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, alpha << 24 | 0xE8E2D0);
            graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1,
                    alpha << 24 | COLOR_FRAME_INNER);
            // Draws the player's head at the 12-pixel face size, using the skin from skin().
            PlayerFaceExtractor.extractRenderState(graphics, skin(content.player().get()),
                    frameX + (FACE_FRAME - FACE) / 2, frameY + (FACE_FRAME - FACE) / 2,
                    FACE, white);
            frameX += FACE_FRAME + GAP;
        }
        if (icon) {
            graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, alpha << 24 | 0xE8E2D0);
            graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1,
                    alpha << 24 | COLOR_FRAME_INNER);
            // The item call here takes no colour, so the icon cannot fade with the bubble. It is
            // hidden once opacity falls to 0.4 or below.
            if (opacity > 0.4f) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(frameX + 1, frameY + 1);
                // A 16-pixel item scaled by 14/16 fills the 14 pixels inside the frame's 1-pixel
                // border.
                graphics.pose().scale(14f / 16f, 14f / 16f);
                graphics.item(content.stack(), 0, 0);
                graphics.pose().popMatrix();
            }
            frameX += FACE_FRAME + GAP;
        }

        if (alpha < 8) return;

        int textX = frameX;
        // The line pitch is the scaled font line plus 1 pixel; with a 9-pixel font line this is
        // 7.75.
        float lineHeight = font.lineHeight * ITEM_TEXT_SCALE + 1f;
        // Centres the text block vertically, without the trailing 1-pixel gap. For example, two
        // lines give 14.5 pixels and a top of y + (24 - 14.5) / 2 = y + 4.75.
        float top = y + (HEIGHT - (shown * lineHeight - 1f)) / 2f;
        for (int i = 0; i < shown; i++) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(textX, top + i * lineHeight);
            graphics.pose().scale(ITEM_TEXT_SCALE, ITEM_TEXT_SCALE);
            graphics.text(font, lines.get(i), 0, 0, alpha << 24 | 0xE8E2D0, true);
            graphics.pose().popMatrix();
        }
    }

    /** The player's skin for the item popups — resolved from the tab list, or the default skin. */
    private static PlayerSkin skin(UUID player) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(player);
        // If there is no connection or the player is not in the tab list, the default skin derived
        // from the UUID is used.
        return info == null ? DefaultPlayerSkin.get(player) : info.getSkin();
    }

    /**
     * Draws a quest popup with a book icon in the frame, the scaled heading at y + 5 and one line
     * of objective text at y + 13. The objective is cut to 160 unscaled pixels and is not wrapped.
     */
    private static void drawQuest(
            GuiGraphicsExtractor graphics, Font font, QuestContent content, int right, int y, float opacity
    ) {
        int alpha = Math.round(255f * opacity);
        int white = alpha << 24 | 0xFFFFFF;
        String heading = content.heading().getString();
        String text = font.plainSubstrByWidth(content.text().getString(),
                Math.round(ITEM_TEXT_MAX_WIDTH / ITEM_TEXT_SCALE));
        // The text column width is the wider of the scaled heading and the scaled objective.
        int textWidth = Math.round(Math.max(
                font.width(heading) * NAME_SCALE,
                font.width(text) * ITEM_TEXT_SCALE));
        int width = PADDING + FACE_FRAME + GAP + textWidth + PADDING;
        int x = right - width;

        drawBackground(graphics, x, y, width, HEIGHT, white);

        int frameX = x + PADDING;
        int frameY = y + (HEIGHT - FACE_FRAME) / 2;
        graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, alpha << 24 | 0xE8E2D0);
        graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1,
                alpha << 24 | COLOR_FRAME_INNER);
        if (opacity > 0.4f) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(frameX + 1, frameY + 1);
            graphics.pose().scale(14f / 16f, 14f / 16f);
            // The book stack is created on the first quest draw and reused after that.
            if (questIcon == null) questIcon = new ItemStack(Items.WRITABLE_BOOK);
            graphics.item(questIcon, 0, 0);
            graphics.pose().popMatrix();
        }

        if (alpha < 8) return;

        int textX = frameX + FACE_FRAME + GAP;
        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, y + 5f);
        graphics.pose().scale(NAME_SCALE, NAME_SCALE);
        graphics.text(font, heading, 0, 0, alpha << 24 | COLOR_NAME, false);
        graphics.pose().popMatrix();

        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, y + 13f);
        graphics.pose().scale(ITEM_TEXT_SCALE, ITEM_TEXT_SCALE);
        graphics.text(font, text, 0, 0, alpha << 24 | 0xe8e2d0, true);
        graphics.pose().popMatrix();
    }

    private static ItemStack questIcon;

    /**
     * The on-screen width limit for item and quest text; dividing it by ITEM_TEXT_SCALE gives the
     * unscaled cut.
     */
    private static final int ITEM_TEXT_MAX_WIDTH = 120;
    private static final float ITEM_TEXT_SCALE = 3f / 4f;

    /** The nine-sliced bubble of {@link StoryNpcRenderer#BUBBLE} behind a popup. */
    private static void drawBackground(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        // patches passes each slice's screen rectangle and its UV fractions, and multiplying the
        // fractions by the bubble's size gives pixel offsets. Each slice uses pw and ph as both
        // the drawn size and the source size, so it is copied 1:1, and the colour carries the fade
        // alpha.
        var bubble = StoryNpcRenderer.BUBBLE;
        bubble.patches(x, y, w, h, (px, py, pw, ph, u0, u1, v0, v1) ->
                graphics.blit(RenderPipelines.GUI_TEXTURED, bubble.texture(), px, py,
                        Math.round(u0 * bubble.width()), Math.round(v0 * bubble.height()),
                        pw, ph, pw, ph, bubble.width(), bubble.height(), color));
    }

    /**
     * If NpcFaceIcons draws an icon, the texture is not drawn. Otherwise the base crop is drawn,
     * then any overlay crop on the same spot.
     */
    private static void drawFace(GuiGraphicsExtractor graphics, Content content, int x, int y, int color) {
        var face = content.face();
        // an icon face is drawn instead of the texture crop
        if (NpcFaceIcons.draw(graphics, face.icon(), x, y, FACE, color)) return;

        drawFace(graphics, content, x, y, face.u(), face.v(), color);
        face.overlay().ifPresent(o -> drawFace(graphics, content, x, y, o.u(), o.v(), color));
    }

    private static void drawFace(GuiGraphicsExtractor graphics, Content content, int x, int y, int u, int v, int color) {
        // The face's w by h region at (u, v) is scaled into the 12 by 12 face square.
        graphics.blit(RenderPipelines.GUI_TEXTURED, content.texture(), x, y, u, v,
                FACE, FACE, content.face().w(), content.face().h(),
                content.textureWidth(), content.textureHeight(), color);
    }
}
