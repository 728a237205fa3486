/*
 * Turns relationship, item and quest payloads into a chat line and a timed popup. Each receive
 * method logs to chat and then adds an entry, stamped with Util.getMillis(), to the one static
 * QUEUE. Two draw paths read that same queue: render for the HUD and renderInDialog inside the
 * dialog screen. Each first expires old entries, then drawAll asks the queue for placed entries
 * and hands each to the draw routine for its type. Those routines share the bubble background, the
 * face frame and face blitting. Only relationship popups can be turned off by the client config;
 * item and quest popups always queue.
 */
package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.config.api.client.ClientConfigs;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.impl.client.model.NpcModels;
import de.seltavel.wover.story.impl.client.model.StoryNpcRenderer;
import de.seltavel.wover.story.impl.net.ItemToastPayload;
import de.seltavel.wover.story.impl.net.RelationshipPayload;

import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.ApiStatus;

/**
 * Renders the bottom-right relationship indicators client-side and posts the
 * matching "+N Name (reason)" lines to the chat. Item gains use the same queue
 * and show the item icon, the given/received text and the NPC face when there
 * is one. Quest entries use the same queue for a lightweight quest toast.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientRelationshipPopups {
    /**
     * Plain RGB with no alpha byte; each draw call ORs the current alpha into the top byte.
     * COLOR_GAIN also colours item and quest text.
     */
    public static final int COLOR_GAIN = 0xE8E2D0;
    public static final int COLOR_LOSS = 0xD06A5A;
    private static final int COLOR_NAME = 0xB5AF9D;

    /**
     * Every popup kind is drawn at this fixed height, and render uses it to place the first row.
     */
    static final int HEIGHT = 24;
    private static final int PADDING = 8;
    private static final int FACE_FRAME = 16;
    private static final int FACE = 12;
    private static final int GAP = 5;
    private static final float NAME_SCALE = 0.75f;
    private static final float REASON_SCALE = 0.75f;
    private static final int REASON_GAP = 3;

    /**
     * 64 screen pixels. The reason is drawn at REASON_SCALE, so draw truncates it at 64 / 0.75 ≈
     * 85 unscaled font pixels.
     */
    private static final int REASON_MAX_WIDTH = PADDING * 8;
    private static final int COLOR_FRAME_INNER = 0x1C1812;

    private static final int MARGIN_RIGHT = 8;
    private static final int MARGIN_BOTTOM = 62;

    /**
     * drawAll picks a renderer by instanceof over these three permitted types; an entry that
     * matches none of them is not drawn.
     */
    public sealed interface Entry permits Content, ItemContent, QuestContent {
    }

    /**
     * texture is empty when no NPC is involved; receiveItem then sets face to DEFAULT and the size
     * to 1x1, and drawItem draws no face frame.
     */
    public record ItemContent(
            ItemStack stack,
            Component text,
            Optional<Identifier> texture,
            NpcDefinition.Face face,
            int textureWidth,
            int textureHeight
    ) implements Entry {
    }

    public record QuestContent(Component heading, Component text) implements Entry {
    }

    /**
     * An empty reason means none: draw then adds no reason text and no REASON_GAP.
     */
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
         * drawItem uses this constructor to wrap item data so it can reuse drawFace, which reads
         * only texture, face and texture size.
         */
        public Content(Component name, int delta, Identifier texture, NpcDefinition.Face face,
                       int textureWidth, int textureHeight) {
            this(name, delta, texture, face, textureWidth, textureHeight, "");
        }
    }

    /**
     * Static, so entries survive between frames and screens until they expire or clear() runs.
     */
    private static final RelationshipPopupQueue<Entry> QUEUE = new RelationshipPopupQueue<>();

    /**
     * 120 screen pixels; at ITEM_TEXT_SCALE the font is given 160 unscaled pixels.
     */
    private static final int ITEM_TEXT_MAX_WIDTH = 15 * 8;
    private static final float ITEM_TEXT_SCALE = 0.75f;

    /**
     * Created on the first quest draw and reused afterwards.
     */
    private static ItemStack questIcon;

    private ClientRelationshipPopups() {
    }

    /**
     * The bar update and the chat line happen even when popups are disabled; the config gates only
     * the queue entry.
     */
    public static void receive(RelationshipPayload payload) {
        ClientRelationshipBar.changed(payload.npc(), payload.value());

        // The key comes from the NPC id, with slashes in the path turned into dots: namespace a,
        // path b/c gives npc.a.b.c.
        Component name = Component.translatable("npc." + payload.npc().getNamespace() + '.'
                + payload.npc().getPath().replace('/', '.'));
        // Positive deltas get a plus sign: 3 becomes "+3", -2 stays "-2" and 0 stays "0", the same
        // rule text() applies.
        logToChat(payload.reason().isPresent()
                ? Component.translatable("wover.story.chat.relationship_reason",
                        name, (payload.delta() > 0 ? "+" : "") + payload.delta(), payload.reason().get())
                : Component.translatable("wover.story.chat.relationship",
                        name, (payload.delta() > 0 ? "+" : "") + payload.delta()));

        if (!ClientConfigs.CLIENT.showRelationshipPopups()) return;
        // textureSize returns {width, height}, which drawFace needs to map UVs on the model
        // texture.
        int[] size = NpcModels.textureSize(payload.model());
        // The reason is flattened to a plain string here because draw truncates it by pixel width.
        QUEUE.add(new Content(name, payload.delta(), payload.texture(), payload.face(),
                size[0], size[1], payload.reason().map(Component::getString).orElse("")), Util.getMillis());
    }

    public static void receiveItem(ItemToastPayload payload) {
        Component item = itemName(payload.stack());
        ItemToastPayload.Who who = payload.npc().orElse(null);
        Component name = who == null ? null : Component.translatable("npc." + who.npc().getNamespace() + '.'
                + who.npc().getPath().replace('/', '.'));

        Component text;
        // The argument order differs: the took keys get (name, item), the got keys get (item,
        // name).
        if (payload.took()) {
            text = name == null
                    ? Component.translatable("wover.story.toast.took_plain", item)
                    : Component.translatable("wover.story.toast.took", name, item);
        } else {
            text = name == null
                    ? Component.translatable("wover.story.toast.got_plain", item)
                    : Component.translatable("wover.story.toast.got", item, name);
        }
        logToChat(text);

        // The 1x1 size is a placeholder; with an empty texture, drawItem never blits a face.
        int[] size = who == null ? new int[]{1, 1} : NpcModels.textureSize(who.model());
        QUEUE.add(new ItemContent(payload.stack(), text,
                        Optional.ofNullable(who).map(ItemToastPayload.Who::texture),
                        who == null ? NpcDefinition.Face.DEFAULT : who.face(),
                        size[0], size[1]),
                Util.getMillis(), RelationshipPopupQueue.Timing.LONG);
    }

    public static void receiveQuest(Component heading, Component text) {
        // copy() keeps the appended ": text" off the heading, which is later drawn alone in the
        // popup.
        logToChat(heading.copy().append(": ").append(text));
        QUEUE.add(new QuestContent(heading, text), Util.getMillis(), RelationshipPopupQueue.Timing.STILL);
    }

    /**
     * Messages are dropped when there is no player, for example outside a world.
     */
    public static void logToChat(Component text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) minecraft.player.sendSystemMessage(text);
    }

    public static Component itemName(ItemStack stack) {
        // A count of 3 gives "3 x " followed by the hover name; a count of 1 gives the hover name
        // alone.
        return stack.getCount() > 1
                ? Component.literal(stack.getCount() + " x ").append(stack.getHoverName())
                : stack.getHoverName();
    }

    public static void clear() {
        QUEUE.clear();
    }

    public static String text(int delta) {
        return delta > 0 ? "+" + delta : Integer.toString(delta);
    }

    /**
     * Draws nothing while the HUD is hidden or a StoryDialogScreen is open; renderInDialog draws
     * the same queue at a right edge the caller supplies.
     */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.hud.isHidden() || minecraft.gui.screen() instanceof StoryDialogScreen) return;

        long now = Util.getMillis();
        // Expiring before the empty check lets a queue that holds only expired entries return
        // early.
        QUEUE.expire(now);
        if (QUEUE.isEmpty()) return;

        // The bar's 52 pixels are reserved below the popups: a GUI height of 240 gives bottom 178
        // and start 178 - 24 - 52 = 102.
        int bottom = graphics.guiHeight() - MARGIN_BOTTOM;
        // 52: room kept free for the relationship bar
        int start = bottom - HEIGHT - 52;
        drawAll(graphics, minecraft.font, graphics.guiWidth() - MARGIN_RIGHT, start, now);
    }

    /**
     * A fixed value; it does not depend on the number of queued entries.
     */
    public static int dialogAreaHeight() {
        return 106;
    }

    public static void renderInDialog(GuiGraphicsExtractor graphics, int right) {
        long now = Util.getMillis();
        QUEUE.expire(now);
        if (QUEUE.isEmpty()) return;

        // In the dialog the first row sits at y 30, not at the HUD's bottom-anchored start.
        drawAll(graphics, Minecraft.getInstance().font, right, 30, now);
    }

    private static void drawAll(GuiGraphicsExtractor graphics, Font font, int right, int start, long now) {
        // place returns each entry with a vertical offset from start and an opacity; entries are
        // positioned only by that offset.
        List<RelationshipPopupQueue.Placed<Entry>> placed = QUEUE.place(now);
        for (RelationshipPopupQueue.Placed<Entry> popup : placed) {
            // Opacity under 0.02 is about 5 of 255 alpha, so nearly invisible rows are not drawn.
            if (popup.alpha() < 0.02f) continue;
            int y = start + Math.round(popup.offset());
            if (popup.content() instanceof Content content) {
                draw(graphics, font, content, right, y, popup.alpha());
            } else if (popup.content() instanceof ItemContent item) {
                drawItem(graphics, font, item, right, y, popup.alpha());
            } else if (popup.content() instanceof QuestContent quest) {
                drawQuest(graphics, font, quest, right, y, popup.alpha());
            }
        }
    }

    private static void draw(GuiGraphicsExtractor graphics, Font font, Content content, int right,
                             int y, float opacity) {
        // Opacity 0.5 rounds to alpha 128, so white becomes 0x80FFFFFF; this tints the background
        // and the face.
        int alpha = Math.round(255 * opacity);
        int white = (alpha << 24) | 0xFFFFFF;
        int textColor = content.delta() > 0 ? COLOR_GAIN : COLOR_LOSS;
        String amount = text(content.delta());
        String name = content.name().getString();

        int nameWidth = Math.round(font.width(name) * NAME_SCALE);
        String reason = content.reason().isEmpty() ? "" :
                font.plainSubstrByWidth(content.reason(), Math.round(REASON_MAX_WIDTH / REASON_SCALE));
        int amountWidth = font.width(amount);
        int reasonBlock = reason.isEmpty() ? 0 : REASON_GAP + Math.round(font.width(reason) * REASON_SCALE);
        // The text box is the wider of the top row (amount plus reason) and the scaled name.
        int textBox = Math.max(amountWidth + reasonBlock, nameWidth);
        // With a 30-pixel text box, the width is 8 + 16 + 5 + 30 + 8 = 67, measured leftward from
        // right.
        int width = PADDING + FACE_FRAME + GAP + textBox + PADDING;
        int x = right - width;

        drawBackground(graphics, x, y, width, HEIGHT, white);
        int frameX = x + PADDING;
        // Centers the 16-pixel frame in the 24-pixel row: frameY = y + 4.
        int frameY = y + (HEIGHT - FACE_FRAME) / 2;
        graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, (alpha << 24) | 0xE8E2D0);
        graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1, (alpha << 24) | COLOR_FRAME_INNER);
        // The 12-pixel face sits 2 pixels inside the frame on each side.
        int faceX = frameX + (FACE_FRAME - FACE) / 2;
        int faceY = frameY + (FACE_FRAME - FACE) / 2;
        drawFace(graphics, content, faceX, faceY, white);
        // Below alpha 8 the background and face still draw but the text is skipped.
        if (alpha < 8) return;

        int textX = frameX + FACE_FRAME + GAP;
        graphics.text(font, amount, textX, y + 4, (alpha << 24) | textColor, true);
        if (!reason.isEmpty()) {
            // Each scaled text is wrapped in push/pop so its translate and scale do not carry into
            // later drawing.
            graphics.pose().pushMatrix();
            graphics.pose().translate(textX + amountWidth + REASON_GAP, y + 5.5f);
            graphics.pose().scale(REASON_SCALE, REASON_SCALE);
            graphics.text(font, reason, 0, 0, (alpha << 24) | COLOR_NAME, false);
            graphics.pose().popMatrix();
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, y + 14.5f);
        graphics.pose().scale(NAME_SCALE, NAME_SCALE);
        graphics.text(font, name, 0, 0, (alpha << 24) | COLOR_NAME, false);
        graphics.pose().popMatrix();
    }

    private static void drawItem(GuiGraphicsExtractor graphics, Font font, ItemContent content,
                                 int right, int y, float opacity) {
        int alpha = Math.round(255 * opacity);
        int white = (alpha << 24) | 0xFFFFFF;

        // The text wraps at the unscaled width, but only the first two lines are measured and
        // drawn.
        List<FormattedCharSequence> lines =
                font.split(content.text(), Math.round(ITEM_TEXT_MAX_WIDTH / ITEM_TEXT_SCALE));
        int shown = Math.min(2, lines.size());
        int textWidth = 0;
        for (int i = 0; i < shown; i++) {
            textWidth = Math.max(textWidth, Math.round(font.width(lines.get(i)) * ITEM_TEXT_SCALE));
        }

        boolean face = content.texture().isPresent();
        // An NPC face adds a second frame plus gap before the item frame.
        int width = PADDING + (face ? FACE_FRAME + GAP : 0) + FACE_FRAME + GAP + textWidth + PADDING;
        int x = right - width;

        drawBackground(graphics, x, y, width, HEIGHT, white);
        int frameX = x + PADDING;
        int frameY = y + (HEIGHT - FACE_FRAME) / 2;
        if (face) {
            graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, (alpha << 24) | 0xE8E2D0);
            graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1, (alpha << 24) | COLOR_FRAME_INNER);
            int faceX = frameX + (FACE_FRAME - FACE) / 2;
            int faceY = frameY + (FACE_FRAME - FACE) / 2;
            NpcDefinition.Face f = content.face();
            // The text and the zero delta are ignored by drawFace.
            Content asFace = new Content(content.text(), 0, content.texture().get(), f,
                    content.textureWidth(), content.textureHeight());
            drawFace(graphics, asFace, faceX, faceY, white);
            // Moves the item frame to the right of the face frame.
            frameX += FACE_FRAME + GAP;
        }
        graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, (alpha << 24) | 0xE8E2D0);
        graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1, (alpha << 24) | COLOR_FRAME_INNER);
        // The item call takes no colour, so below 0.4 opacity the icon is hidden instead of faded.
        if (opacity > 0.4f) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(frameX + 1, frameY + 1);
            // 0.875 shrinks the 16-pixel item to 14 pixels, the inside of the frame's 1-pixel
            // border.
            graphics.pose().scale(0.875f, 0.875f);
            graphics.item(content.stack(), 0, 0);
            graphics.pose().popMatrix();
        }
        if (alpha < 8) return;

        int textX = frameX + FACE_FRAME + GAP;
        // With a font line height of 9, each line is 7.75 pixels; two lines span 14.5, so top = y
        // + (24 - 14.5) / 2 = y + 4.75.
        float lineHeight = font.lineHeight * ITEM_TEXT_SCALE + 1;
        float top = y + (HEIGHT - (shown * lineHeight - 1)) / 2f;
        for (int i = 0; i < shown; i++) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(textX, top + i * lineHeight);
            graphics.pose().scale(ITEM_TEXT_SCALE, ITEM_TEXT_SCALE);
            graphics.text(font, lines.get(i), 0, 0, (alpha << 24) | COLOR_GAIN, true);
            graphics.pose().popMatrix();
        }
    }

    private static void drawQuest(GuiGraphicsExtractor graphics, Font font, QuestContent content,
                                  int right, int y, float opacity) {
        int alpha = Math.round(255 * opacity);
        int white = (alpha << 24) | 0xFFFFFF;

        String heading = content.heading().getString();
        // Quest text is cut to one line at the item text width instead of being wrapped.
        String text = font.plainSubstrByWidth(content.text().getString(), Math.round(ITEM_TEXT_MAX_WIDTH / ITEM_TEXT_SCALE));
        // Heading and text use different scales, so each width is scaled before taking the larger.
        int textWidth = Math.round(Math.max(font.width(heading) * NAME_SCALE, font.width(text) * ITEM_TEXT_SCALE));
        int width = PADDING + FACE_FRAME + GAP + textWidth + PADDING;
        int x = right - width;

        drawBackground(graphics, x, y, width, HEIGHT, white);
        int frameX = x + PADDING;
        int frameY = y + (HEIGHT - FACE_FRAME) / 2;
        graphics.fill(frameX, frameY, frameX + FACE_FRAME, frameY + FACE_FRAME, (alpha << 24) | 0xE8E2D0);
        graphics.fill(frameX + 1, frameY + 1, frameX + FACE_FRAME - 1, frameY + FACE_FRAME - 1, (alpha << 24) | COLOR_FRAME_INNER);
        if (opacity > 0.4f) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(frameX + 1, frameY + 1);
            graphics.pose().scale(0.875f, 0.875f);
            if (questIcon == null) questIcon = new ItemStack(Items.WRITABLE_BOOK);
            graphics.item(questIcon, 0, 0);
            graphics.pose().popMatrix();
        }
        if (alpha < 8) return;

        int textX = frameX + FACE_FRAME + GAP;
        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, y + 5f);
        graphics.pose().scale(NAME_SCALE, NAME_SCALE);
        graphics.text(font, heading, 0, 0, (alpha << 24) | COLOR_NAME, false);
        graphics.pose().popMatrix();
        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, y + 13f);
        graphics.pose().scale(ITEM_TEXT_SCALE, ITEM_TEXT_SCALE);
        graphics.text(font, text, 0, 0, (alpha << 24) | COLOR_GAIN, true);
        graphics.pose().popMatrix();
    }

    /**
     * The bubble is split into nine-slice patches; each patch's u0/v0 fractions are converted to
     * texture pixels and blitted at its own size, tinted by color.
     */
    private static void drawBackground(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        NineSliceTexture bubble = StoryNpcRenderer.BUBBLE;
        bubble.patches(x, y, w, h, (px, py, pw, ph, u0, u1, v0, v1) ->
                graphics.blit(
                        RenderPipelines.GUI_TEXTURED,
                        bubble.texture(),
                        px,
                        py,
                        Math.round(u0 * bubble.width()),
                        Math.round(v0 * bubble.height()),
                        pw,
                        ph,
                        pw,
                        ph,
                        bubble.width(),
                        bubble.height(),
                        color
                )
        );
    }

    /**
     * A face icon from NpcFaceIcons replaces the texture face when draw returns true; otherwise
     * the base region is drawn, then any overlay region on top at the same place.
     */
    private static void drawFace(GuiGraphicsExtractor graphics, Content content, int x, int y, int color) {
        NpcDefinition.Face face = content.face();
        if (NpcFaceIcons.draw(graphics, face.icon(), x, y, FACE, color)) return;
        drawFace(graphics, content, x, y, face.u(), face.v(), color);
        face.overlay().ifPresent(o -> drawFace(graphics, content, x, y, o.u(), o.v(), color));
    }

    /**
     * Draws the face's w×h texture region, starting at (u, v), scaled into a FACE×FACE square.
     */
    private static void drawFace(GuiGraphicsExtractor graphics, Content content, int x, int y, int u, int v, int color) {
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                content.texture(),
                x,
                y,
                u,
                v,
                FACE,
                FACE,
                content.face().w(),
                content.face().h(),
                content.textureWidth(),
                content.textureHeight(),
                color
        );
    }
}
