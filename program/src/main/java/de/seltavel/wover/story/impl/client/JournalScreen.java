/*
 * Draws a client-side quest journal from the quest list in a JournalPayload. The screen keeps the
 * payload's quests, the selected quest id and two scroll offsets. The quest list and detail
 * components read and clamp these each frame. Input handlers change them between frames. The list
 * component records which row and card the mouse was over while rendering, and the click and
 * scroll handlers read those values afterwards. The detail panel lays out its content once with no
 * graphics to measure its height, clamps its scroll, then draws at the scrolled offset.
 */
package de.seltavel.wover.story.impl.client;

import com.mojang.blaze3d.platform.NativeImage;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.impl.client.model.NpcModels;
import de.seltavel.wover.story.impl.net.JournalPayload;
import de.seltavel.wunderlib.ui.layout.components.Container;
import de.seltavel.wunderlib.ui.layout.components.CustomRenderComponent;
import de.seltavel.wunderlib.ui.layout.components.HorizontalStack;
import de.seltavel.wunderlib.ui.layout.components.LayoutComponent;
import de.seltavel.wunderlib.ui.layout.components.Text;
import de.seltavel.wunderlib.ui.layout.components.VerticalStack;
import de.seltavel.wunderlib.ui.layout.values.Rectangle;
import de.seltavel.wunderlib.ui.layout.values.Value;
import de.seltavel.wunderlib.ui.vanilla.LayoutScreen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/// Client journal: a quest list grouped by state next to a detail panel for the selected quest,
/// drawn over a dimmed (and blurred) world. Escape or the journal key closes it.
///
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class JournalScreen extends LayoutScreen {
    private static final NineSliceTexture CARD = new NineSliceTexture(
            LibWoverStory.C.id("textures/gui/story/text_frame.png"), 384, 96, 40, 18, 40, 18
    );
    static final NineSliceTexture BRUSH = new NineSliceTexture(
            LibWoverStory.C.id("textures/gui/story/option_highlighted.png"), 128, 22, 16, 6, 16, 6
    );
    /// Horizontal content inset of the detail card; also the x where the giver label starts.
    private static final int CARD_INSET_X = 42;
    /// Horizontal content inset of the list card.
    private static final int LIST_INSET_X = 28;
    private static final int CARD_INSET_TOP = 17;
    private static final int CARD_INSET_BOTTOM = 15;
    private static final int CARD_PADDING = 3;
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_HEIGHT_SUBTITLE = 29;
    /// X where stage text starts, right of the stage marker.
    private static final int STAGE_TEXT_X = 24;
    private static final int HEADER_HEIGHT = 13;
    private static final int PORTRAIT_FRAME = 34;
    private static final int COLOR_TEXT = 0xFFE8E2D0;
    private static final int COLOR_INK = 0xFF141210;
    private static final int COLOR_NAME = 0xFFB0A892;
    private static final int COLOR_TITLE = 0xFFD8CBA0;
    private static final int COLOR_DONE = 0xFFA6A08C;
    private static final int COLOR_FAILED = 0xFFD06A5A;
    private static final int COLOR_GREYED = 0xFF6F6A5E;
    private static final int COLOR_LINE = 0xFF3A362C;
    /// Giver frame: inner face color inside the light outer ring.
    private static final int COLOR_FRAME_INNER = 0xFF1C1812;
    /// Vertical gradient that dims the blurred world behind the journal.
    private static final int COLOR_WORLD_DIM_TOP = 0x80101018;
    private static final int COLOR_WORLD_DIM_BOTTOM = 0xC0050508;
    private static final int SCROLL_STEP = 16;

    /**
     * Order is kept exactly as received. The list groups quests by state only where equal states
     * sit next to each other.
     */
    private List<JournalPayload.Quest> quests;
    /**
     * Holds an id rather than an index, so a payload update can keep the selection if that quest
     * is still present.
     */
    private @Nullable Identifier selected;
    /**
     * Both scroll offsets are pixel offsets. Handlers may push them out of range, and they are
     * clamped against the content height at the next render.
     */
    private int listScroll;
    private int detailScroll;
    /**
     * These stay null until initContent runs, which is why the click and scroll handlers check
     * them for null.
     */
    private QuestList list;
    private QuestDetail detail;

    public JournalScreen(final JournalPayload payload) {
        super((Runnable) null, Component.translatable("wover.story.journal.title"), 0, 0, 0, 0);
        this.quests = payload.quests();
        // With no previous selection, this picks the first quest, or null for an empty payload.
        this.selectFirstIfNone();
    }

    /// Replaces the quest data in place without rebuilding the widgets.
    public void update(final JournalPayload payload) {
        // Widgets read the quests field on every frame, so replacing the list is enough to show
        // the new data.
        this.quests = payload.quests();
        // If the selected id is still in the new list, the selection and both scroll offsets are
        // kept. Otherwise the selection falls back to the first quest and both scrolls reset to 0.
        this.selectFirstIfNone();
    }

    private void selectFirstIfNone() {
        // A null selection fails this test too, so it is always replaced.
        if (this.selected != null && this.quests.stream().anyMatch(q -> q.id().equals(this.selected))) {
            return;
        }
        // Resetting the list scroll here, not just the detail scroll, puts the first quest, now
        // selected, in view.
        this.selected = this.quests.isEmpty() ? null : this.quests.get(0).id();
        this.listScroll = 0;
        this.detailScroll = 0;
    }

    private @Nullable JournalPayload.Quest selectedQuest() {
        // This is a linear search by id. A null selection matches nothing, because equals(null) is
        // false, so the result is null.
        for (final JournalPayload.Quest quest : this.quests) {
            if (quest.id().equals(this.selected)) {
                return quest;
            }
        }
        return null;
    }

    private void select(final Identifier id) {
        // Re-selecting the current quest returns early, which keeps its detail scroll position.
        if (id.equals(this.selected)) {
            return;
        }
        this.selected = id;
        // Only the detail scroll resets, so the list stays where the user scrolled it.
        this.detailScroll = 0;
    }

    @Override
    protected LayoutComponent<?, ?> createScreen(final LayoutComponent<?, ?> content) {
        return content;
    }

    @Override
    protected LayoutComponent<?, ?> initContent() {
        // Example: with a width of 640, the margin is max(8, 32) = 32. The list width is (640 -
        // 64) * 2 / 5 = 230, inside the 180 to 260 clamp. With a width of 320, the same formula
        // gives 115, which is raised to 180.
        final int margin = Math.max(8, this.width / 20);
        final int listWidth = Math.max(180, Math.min(260, (this.width - 2 * margin) * 2 / 5));
        final int lineHeight = this.font.lineHeight + 2;
        final var front = new VerticalStack(fill(), fill()).setDebugName("journal");
        front.addSpacer(8);
        front.add(new Text(fill(), fixed(lineHeight), Component.translatable("wover.story.journal.title"))
                .centerHorizontal()
                .setColor(COLOR_TITLE)
        );
        front.addSpacer(2);

        final var row = new HorizontalStack(fill(), fill()).setDebugName("cards");
        row.addSpacer(margin);
        // The components are stored in fields as they are built, because key, click and scroll
        // handling call into them directly.
        this.list = new QuestList();
        row.add(new Card(fixed(listWidth), LIST_INSET_X, this.list));
        row.addSpacer(6);
        this.detail = new QuestDetail();
        // The detail card takes all width left after the fixed-width list, the 6 px gap and both
        // margins.
        row.add(new Card(fill(), CARD_INSET_X, this.detail));
        row.addSpacer(margin);
        front.add(row);
        front.addSpacer(10);

        final var root = new Container(fill(), fill()).setDebugName("root");
        root.addChild(front);
        return root;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // The journal key toggles the screen, since it closes it just like Escape.
        if (event.isEscape() || ClientJournal.KEY.matches(event)) {
            this.onClose();
            return true;
        }
        // Down steps down and Up steps up. The index is clamped at both ends. With no selection,
        // the loop finds nothing and the key is still consumed.
        if (event.key() == GLFW.GLFW_KEY_DOWN || event.key() == GLFW.GLFW_KEY_UP) {
            this.move(event.key() == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return true;
        }
        return super.keyPressed(event);
    }

    private void move(final int delta) {
        for (int i = 0; i < this.quests.size(); i++) {
            if (this.quests.get(i).id().equals(this.selected)) {
                // The new index is clamped to 0 and size - 1. Example: with 3 quests and index 2
                // selected, Down computes min(2, 3) = 2, so the selection stays.
                this.select(this.quests.get(Math.max(0, Math.min(this.quests.size() - 1, i + delta))).id());
                // Reveal uses the list's view height from the last render to scroll the newly
                // selected row into view.
                this.list.reveal(this.selected);
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // The super call runs first so layout components still get the click. This handler then
        // always reports the click as consumed.
        super.mouseClicked(event, doubleClick);
        // The hovered id comes from the last rendered frame, not from the event's coordinates. A
        // click on empty space or a header leaves the selection unchanged.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.list != null && this.list.hovered != null) {
            this.select(this.list.hovered);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        // Scrolling up, with a positive scrollY, lowers the offset. Example: a scrollY of 1 gives
        // a delta of -16, and 0.5 gives -8.
        final int delta = (int) Math.round(-scrollY * SCROLL_STEP);
        // The target is chosen by whether the mouse was over the list card in the last frame. Any
        // other position scrolls the detail panel.
        if (this.list != null && this.list.hoveredCard) {
            this.listScroll += delta;
        } else {
            this.detailScroll += delta;
        }
        return true;
    }

    @Override
    public void extractBackground(
            final GuiGraphicsExtractor graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        backdrop(graphics, this.minecraft, this.width, this.height);
    }

    /// The journal's backdrop over the whole screen, also behind the entangled compass.
    static void backdrop(final GuiGraphicsExtractor graphics, final net.minecraft.client.Minecraft minecraft,
                         final int width, final int height) {
        // With no world loaded, an opaque gradient is drawn instead, since there is nothing behind
        // the screen to dim.
        if (minecraft.level != null) {
            graphics.blurBeforeThisStratum();
            graphics.fillGradient(
                    0, 0, width, height,
                    COLOR_WORLD_DIM_TOP, COLOR_WORLD_DIM_BOTTOM
            );
        } else {
            graphics.fillGradient(
                    0, 0, width, height,
                    0xFF22223A, 0xFF05050A
            );
        }
    }

    /**
     * Shortens text to fit within a pixel width, using a trailing ellipsis.
     */
    static String fit(final Font font, final String text, final int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // The width of "..." is reserved before cutting. Example: at width 100 with a 9 px
        // ellipsis, the text is cut to 91 px and then "..." is added. If the width is smaller than
        // the ellipsis, the cut is 0 px, and the result is just "...", which may still overflow.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    /**
     * Wraps one panel in the nine-slice frame. The horizontal inset is passed in, and the top and
     * bottom paddings are fixed.
     */
    static final class Card extends Container {
        Card(final Value width, final int insetX, final LayoutComponent<?, ?> content) {
            super(width, Value.fill());
            this.setPadding(insetX, 20, insetX, 18);
            this.addChild(content);
            this.setDebugName("card");
        }

        @Override
        protected void renderInBounds(
                final GuiGraphicsExtractor graphics,
                final int mouseX,
                final int mouseY,
                final float deltaTicks,
                final Rectangle renderBounds,
                final Rectangle clipRect
        ) {
            // The frame fills the whole render bounds and is drawn before the children, so the
            // content sits on top of it.
            CARD.draw(graphics, 0, 0, renderBounds.width, renderBounds.height);
            super.renderInBounds(graphics, mouseX, mouseY, deltaTicks, renderBounds, clipRect);
        }
    }

    /// Base for the two custom-rendered leaves: never focused and without an intrinsic content size.
    abstract static class Plain<C extends CustomRenderComponent<C>> extends CustomRenderComponent<C> {
        Plain() {
            super(Value.fill(), Value.fill());
        }

        @Override
        public int getContentWidth() {
            return 0;
        }

        @Override
        public int getContentHeight() {
            return 0;
        }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public void setFocused(final boolean focused) {
        }
    }

    /**
     * Each line is either a state header, with a null quest, or a quest row, with a null header.
     * The y value is measured from the top of the unscrolled list.
     */
    private record Line(@Nullable JournalPayload.Quest quest, @Nullable Component header, int y, int height) {
    }

    /// Scrollable quest list with a header line whenever the quest state changes.
    private final class QuestList extends Plain<QuestList> {
        /**
         * These are set while rendering and read later by the click and scroll handlers. The
         * hovered id is cleared at the start of each frame.
         */
        @Nullable Identifier hovered;
        boolean hoveredCard;
        /**
         * This is the list's height at the last render. Before the first render it is 0.
         */
        private int viewHeight;

        QuestList() {
            this.setDebugName("quest list");
        }

        /**
         * Builds the list layout without drawing. Both render and reveal call it, so their row
         * positions always match.
         */
        private List<Line> lines() {
            final List<Line> lines = new ArrayList<>();
            int y = 0;
            JournalPayload.State last = null;
            for (final JournalPayload.Quest quest : JournalScreen.this.quests) {
                // A header goes in before the first quest and wherever the state differs from the
                // previous quest's state. Example: states A, A, B give a header at 0, rows at 13
                // and 35, a header at 57 and a row at 70, with 22 px rows. If the same state
                // appears again later, it gets another header.
                if (quest.state() != last) {
                    last = quest.state();
                    // The translation key comes from the lowercased enum name, so each state needs
                    // its own section key.
                    lines.add(new Line(null, Component.translatable(
                            "wover.story.journal.section." + last.name().toLowerCase(Locale.ROOT)
                    ), y, HEADER_HEIGHT));
                    y += HEADER_HEIGHT;
                }
                // This uses the same subtitle test as drawQuest. Otherwise the row heights would
                // not match what gets drawn.
                final int rowHeight = subtitle(quest).isPresent() ? ROW_HEIGHT_SUBTITLE : ROW_HEIGHT;
                lines.add(new Line(quest, null, y, rowHeight));
                y += rowHeight;
            }
            return lines;
        }

        void reveal(final @Nullable Identifier id) {
            for (final Line line : lines()) {
                if (line.quest != null && line.quest.id().equals(id)) {
                    // When the row is above the view, the scroll moves one header height further
                    // up, so a header directly above the row can be seen. A negative result is
                    // clamped at the next render.
                    if (line.y < listScroll) {
                        listScroll = line.y - HEADER_HEIGHT;
                    }
                    // When the row's bottom is below the view, the scroll moves just enough to
                    // align it with the bottom edge. Example: with a view height of 100, a row at
                    // y 120 and height 22, and scroll 0, the bottom at 142 gives a new scroll of
                    // 42.
                    if (line.y + line.height > listScroll + this.viewHeight) {
                        listScroll = line.y + line.height - this.viewHeight;
                    }
                }
            }
        }

        @Override
        protected void customRender(
                final GuiGraphicsExtractor graphics,
                final int mouseX,
                final int mouseY,
                final float partialTick,
                final Rectangle bounds,
                final Rectangle clipRect
        ) {
            this.viewHeight = bounds.height;
            // The mouse coordinates are compared against 0 and the bounds size, so they are
            // treated as relative to this component.
            this.hoveredCard = mouseX >= 0 && mouseY >= 0 && mouseX < bounds.width && mouseY < bounds.height;
            // The hovered id is cleared before the rows are drawn. Only a row drawn under the
            // mouse in this frame can set it again.
            this.hovered = null;
            if (JournalScreen.this.quests.isEmpty()) {
                final List<FormattedCharSequence> text = JournalScreen.this.font.split(
                        Component.translatable("wover.story.journal.empty"), Math.max(10, bounds.width - 4));
                // Centers the wrapped empty-list message vertically. If it is taller than the
                // view, it starts at 0.
                int y = Math.max(0, (bounds.height - text.size() * (JournalScreen.this.font.lineHeight + 2)) / 2);
                for (final FormattedCharSequence line : text) {
                    graphics.text(JournalScreen.this.font, line,
                            (bounds.width - JournalScreen.this.font.width(line)) / 2, y, COLOR_NAME, false);
                    y += JournalScreen.this.font.lineHeight + 2;
                }
                return;
            }
            final List<Line> lines = this.lines();
            // The content height is the bottom of the last line, and the maximum scroll is how far
            // that goes past the view.
            final int content = lines.isEmpty() ? 0
                    : lines.get(lines.size() - 1).y + lines.get(lines.size() - 1).height;
            final int max = Math.max(0, content - bounds.height);
            listScroll = Math.max(0, Math.min(max, listScroll));
            for (final Line line : lines) {
                final int y = line.y - listScroll;
                // Lines entirely above or below the view are skipped. That also means they cannot
                // become the hovered row.
                if (y + line.height < 0 || y > bounds.height) {
                    continue;
                }
                if (line.header != null) {
                    final String text = "- " + line.header.getString() + " -";
                    graphics.text(JournalScreen.this.font, text,
                            (bounds.width - JournalScreen.this.font.width(text)) / 2, y + 3, COLOR_NAME, false);
                } else {
                    this.drawQuest(graphics, line.quest, y, line.height, bounds.width, mouseX, mouseY);
                }
            }
            if (max > 0) {
                // The thumb height is proportional to the visible share, with a minimum of 8.
                // Example: with a view of 100 and content of 250, the bar is 40 tall and the
                // maximum scroll is 150. A scroll of 75 puts the bar at (100 - 40) * 75 / 150 =
                // 30.
                final int barHeight = Math.max(8, bounds.height * bounds.height / content);
                final int barY = (bounds.height - barHeight) * listScroll / max;
                graphics.fill(bounds.width - 2, barY, bounds.width, barY + barHeight, COLOR_NAME);
            }
        }

        private void drawQuest(
                final GuiGraphicsExtractor graphics,
                final JournalPayload.Quest quest,
                final int y,
                final int height,
                final int width,
                final int mouseX,
                final int mouseY
        ) {
            final boolean isSelected = quest.id().equals(JournalScreen.this.selected);
            // The hover area leaves out the rightmost 3 px, where the scrollbar is drawn. It also
            // leaves out points outside the visible view, so partly clipped rows can only be
            // hovered where they show.
            final boolean isHovered = mouseX >= 0 && mouseX < width - 3
                    && mouseY >= y && mouseY < y + height && mouseY >= 0 && mouseY < this.viewHeight;
            if (isHovered) {
                this.hovered = quest.id();
            }
            // Failed and closed quests share the greyed colors.
            final boolean failed = quest.state() == JournalPayload.State.FAILED
                    || quest.state() == JournalPayload.State.CLOSED;
            if (isSelected) {
                // The selected row gets the brush highlight and always uses ink-colored text,
                // whatever its state.
                BRUSH.draw(graphics, 0, y, width - 3, height);
            }
            final int color;
            if (isSelected) {
                color = COLOR_INK;
            } else if (failed) {
                color = isHovered ? COLOR_DONE : COLOR_GREYED;
            } else {
                color = isHovered ? COLOR_TEXT : COLOR_NAME;
            }
            int textX = 13;
            // An icon id that is not in the item registry gives no icon. The text then starts at
            // 13 instead of 32.
            final Item icon = quest.icon().flatMap(id -> BuiltInRegistries.ITEM.getOptional(id)).orElse(null);
            if (icon != null) {
                graphics.item(new ItemStack(icon), textX, y + (height - 16) / 2);
                textX += 19;
            }
            // The 3 px scrollbar strip and a 13 px right margin are reserved, matching the 13 px
            // left inset.
            final int textWidth = width - 3 - textX - 13;
            final String title = fit(JournalScreen.this.font, quest.title().getString(), textWidth);
            final Optional<String> failedAt = subtitle(quest);
            if (failedAt.isPresent()) {
                graphics.text(JournalScreen.this.font, title, textX, y + 6, color, false);
                graphics.pose().pushMatrix();
                // The subtitle is drawn in a pushed pose, scaled to three quarters. The pop
                // restores the pose for the rows that follow.
                graphics.pose().translate(textX, y + 17);
                graphics.pose().scale(0.75f, 0.75f);
                graphics.text(
                        JournalScreen.this.font,
                        fit(JournalScreen.this.font, failedAt.get(), (int) (textWidth / 0.75f)),
                        0,
                        0,
                        isSelected ? COLOR_INK : COLOR_GREYED,
                        false
                );
                graphics.pose().popMatrix();
            } else {
                graphics.text(JournalScreen.this.font, title, textX,
                        y + (height - JournalScreen.this.font.lineHeight) / 2 + 1, color, false);
            }
        }
    }

    /**
     * This gives the second line of a quest row: the first failed stage for a failed quest, who
     * closed it for a closed quest, or the finish date for a completed quest. Any other state, or
     * missing data, gives empty, which also chooses the shorter row height.
     */
    private static Optional<String> subtitle(final JournalPayload.Quest quest) {
        return switch (quest.state()) {
            case FAILED -> quest.stages().stream()
                    .filter(s -> s.state() == JournalPayload.StageState.FAILED)
                    .findFirst()
                    .map(s -> Component.translatable("wover.story.journal.failed_at", s.text().getString()).getString());
            case CLOSED -> quest.closedBy()
                    .map(by -> Component.translatable("wover.story.journal.completed_by", by.getString())
                            .getString());
            // The finish time is read as epoch milliseconds and formatted as a medium date in the
            // JVM's default locale and time zone.
            case COMPLETED -> quest.finished().isPresent()
                    ? Optional.of(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                    .withLocale(Locale.getDefault())
                    .format(Instant.ofEpochMilli(quest.finished().getAsLong()).atZone(ZoneId.systemDefault())))
                    : Optional.empty();
            default -> Optional.empty();
        };
    }

    /**
     * Shows the selected quest: title, giver, state notes and one row per stage, scrolled by
     * detailScroll.
     */
    private final class QuestDetail extends Plain<QuestDetail> {
        QuestDetail() {
            this.setDebugName("quest detail");
        }

        @Override
        protected void customRender(
                final GuiGraphicsExtractor graphics,
                final int mouseX,
                final int mouseY,
                final float partialTick,
                final Rectangle bounds,
                final Rectangle clipRect
        ) {
            final JournalPayload.Quest quest = selectedQuest();
            if (quest == null) {
                // When there are no quests at all, this panel stays blank. The list already shows
                // the empty message.
                if (!JournalScreen.this.quests.isEmpty()) {
                    final Component text = Component.translatable("wover.story.journal.none_selected");
                    graphics.text(JournalScreen.this.font, text,
                            (bounds.width - JournalScreen.this.font.width(text)) / 2,
                            bounds.height / 2, COLOR_NAME, false);
                }
                return;
            }
            // The first pass, with no graphics, only measures. The clamp keeps the scroll between
            // 0 and how far the content extends past the view. Example: content of 300 in a 200 px
            // view allows at most 100.
            final int content = this.paint(null, quest, bounds.width, 0);
            detailScroll = Math.max(0, Math.min(Math.max(0, content - bounds.height), detailScroll));
            this.paint(graphics, quest, bounds.width, -detailScroll);
        }

        /// Lays out (and, with a non-null graphics, draws) the details; returns the content height.
        private int paint(
                final @Nullable GuiGraphicsExtractor g,
                final JournalPayload.Quest quest,
                final int width,
                final int top
        ) {
            int y = top;
            final int lh = JournalScreen.this.font.lineHeight + 2;
            // Header: item icon at the left, title centered over the full panel width.
            final Item icon = quest.icon().flatMap(id -> BuiltInRegistries.ITEM.getOptional(id)).orElse(null);
            final List<FormattedCharSequence> title = JournalScreen.this.font.split(
                    quest.title(), Math.max(10, width - (icon != null ? 44 : 8)));
            // The header is at least 16 px tall with an icon, which is the item's height. Example:
            // if the font's line height is 9, then lh is 11, and a two-line title gives 22.
            final int titleHeight = Math.max(title.size() * lh, icon != null ? 16 : 0);
            if (g != null) {
                if (icon != null) {
                    g.item(new ItemStack(icon), 2, y + (titleHeight - 16) / 2);
                }
                int ty = y + (titleHeight - title.size() * lh) / 2;
                for (final FormattedCharSequence line : title) {
                    g.text(JournalScreen.this.font, line, (width - JournalScreen.this.font.width(line)) / 2,
                            ty, COLOR_TITLE, true);
                    ty += lh;
                }
            }
            // The divider sits 4 px under the header, and the giver or stage content starts 7 px
            // below that.
            y += titleHeight + 4;
            if (g != null) {
                // Divider below the title.
                g.fill(0, y, width, y + 1, COLOR_LINE);
            }
            y += 7;

            // Quest giver: framed portrait with the label and name to its right.
            if (quest.giver().isPresent()) {
                final JournalPayload.Giver giver = quest.giver().get();
                if (g != null) {
                    this.drawGiver(g, giver, y);
                }
                if (g != null) {
                    final int tx = CARD_INSET_X;
                    g.text(JournalScreen.this.font, Component.translatable("wover.story.journal.given_by"), tx,
                            y + PORTRAIT_FRAME / 2 - JournalScreen.this.font.lineHeight - 1, COLOR_NAME, false);
                    g.text(JournalScreen.this.font,
                            fit(JournalScreen.this.font, giver.name().getString(), width - tx - 2),
                            tx, y + PORTRAIT_FRAME / 2 + 2, COLOR_TEXT, true);
                }
                // The giver block takes the frame height plus 8 px of spacing, whether or not it
                // is drawn.
                y += PORTRAIT_FRAME + 8;
            }

            if (quest.state() == JournalPayload.State.CLOSED && quest.closedBy().isPresent()) {
                for (final FormattedCharSequence line : JournalScreen.this.font.split(
                        Component.translatable("wover.story.journal.completed_by",
                                quest.closedBy().get().getString()), Math.max(10, width - 4))) {
                    if (g != null) {
                        g.text(JournalScreen.this.font, line, 2, y, COLOR_NAME, false);
                    }
                    y += lh;
                }
                y += 3;
            }
            if (quest.state() == JournalPayload.State.AVAILABLE) {
                for (final FormattedCharSequence line : JournalScreen.this.font.split(
                        Component.translatable("wover.story.journal.available"), Math.max(10, width - 4))) {
                    if (g != null) {
                        g.text(JournalScreen.this.font, line, 2, y, COLOR_NAME, false);
                    }
                    y += lh;
                }
            }

            for (final JournalPayload.Stage stage : quest.stages()) {
                final List<FormattedCharSequence> text = JournalScreen.this.font.split(
                        stage.text(), Math.max(10, width - STAGE_TEXT_X - 14));
                // Each stage row has 10 px of padding around its wrapped text, with a minimum
                // height of 18. Rows are separated by 3 px.
                final int rowHeight = Math.max(18, text.size() * lh + 10);
                if (g != null) {
                    this.drawStage(g, stage, text, y, width, rowHeight, lh);
                }
                y += rowHeight + 3;
            }
            return y - top;
        }

        private void drawStage(
                final GuiGraphicsExtractor g,
                final JournalPayload.Stage stage,
                final List<FormattedCharSequence> text,
                final int y,
                final int width,
                final int rowHeight,
                final int lh
        ) {
            final boolean current = stage.state() == JournalPayload.StageState.CURRENT;
            // This switch has no default, so it compiles only if it covers every StageState
            // constant.
            final int color = switch (stage.state()) {
                case CURRENT -> COLOR_INK;
                case DONE -> COLOR_DONE;
                case FAILED -> COLOR_FAILED;
            };
            if (current) {
                // The current stage sits on the brush highlight in ink color and is drawn without
                // a text shadow. Other stages use a shadow.
                BRUSH.draw(g, 0, y, width - 4, rowHeight);
            }
            final int markX = 12;
            // Centers the 7 px tall marker in the row.
            final int markY = y + (rowHeight - 7) / 2;
            switch (stage.state()) {
                case CURRENT -> this.arrow(g, markX, markY, color);
                case DONE -> this.tick(g, markX, markY, color);
                case FAILED -> this.cross(g, markX, markY, color);
            }
            int ty = y + (rowHeight - text.size() * lh) / 2 + 1;
            for (final FormattedCharSequence line : text) {
                g.text(JournalScreen.this.font, line, STAGE_TEXT_X, ty, color, !current);
                ty += lh;
            }
        }

        private void tick(final GuiGraphicsExtractor g, final int x, final int y, final int color) {
            // Each point is a 1 x 2 px block. Together they trace a check mark 7 px wide.
            final int[][] points = {{0, 3}, {1, 4}, {2, 5}, {3, 4}, {4, 3}, {5, 2}, {6, 1}};
            for (final int[] p : points) {
                g.fill(x + p[0], y + p[1], x + p[0] + 1, y + p[1] + 2, color);
            }
        }

        private void cross(final GuiGraphicsExtractor g, final int x, final int y, final int color) {
            // Draws both diagonals of a 7 x 7 square, one pixel per row each.
            for (int i = 0; i < 7; i++) {
                g.fill(x + i, y + i, x + i + 1, y + i + 1, color);
                g.fill(x + 6 - i, y + i, x + 7 - i, y + i + 1, color);
            }
        }

        private void arrow(final GuiGraphicsExtractor g, final int x, final int y, final int color) {
            for (int i = 0; i < 4; i++) {
                // Columns i from 0 to 3 span rows i to 6 - i, giving heights 7, 5, 3 and 1, which
                // form a right-pointing triangle.
                g.fill(x + i, y + i, x + i + 1, y + 7 - i, color);
            }
        }

        /// Draws the 34 px giver frame with a 30 px face inside, taken from the portrait image if
        /// one exists, else from the face icon, else from the model texture.
        private void drawGiver(final GuiGraphicsExtractor g, final JournalPayload.Giver giver, final int y) {
            final int s = PORTRAIT_FRAME;
            g.fill(0, y, s, y + s, COLOR_TEXT);
            // The inner fill leaves a 1 px outer ring. The face is then drawn at a 2 px inset, so
            // a 1 px dark margin shows around it.
            g.fill(1, y + 1, s - 1, y + s - 1, COLOR_FRAME_INNER);
            final int inner = s - 4;
            final Optional<Picture> picture = giver.portrait().flatMap(JournalScreen.this::picture);
            if (picture.isPresent()) {
                final Picture p = picture.get();
                // The v range is capped at width / height, so a tall image shows only its top
                // square. Example: a 64 x 128 image gives a maxV of 0.5, the top half. A wide
                // image uses its full height.
                final float maxV = Math.min(1f, (float) p.width() / Math.max(1, p.height()));
                g.blit(p.texture(), 2, y + 2, 32, y + 2 + inner, 0f, 1f, 0f, maxV);
                return;
            }
            final NpcDefinition.Face face = giver.face();
            // A true result means the icon was drawn, and the model texture fallback is skipped.
            if (NpcFaceIcons.draw(g, face.icon(), 2, y + 2, inner, 0xFFFFFFFF)) {
                return;
            }
            final int[] size = NpcModels.textureSize(giver.model());
            // The face region (u, v, w, h) of the model texture is scaled into the 30 px square,
            // using the texture size the model reports. The optional overlay uses the same region
            // size and is drawn over the face.
            g.blit(RenderPipelines.GUI_TEXTURED, giver.texture(), 2, y + 2, face.u(), face.v(),
                    inner, inner, face.w(), face.h(), size[0], size[1], 0xFFFFFFFF);
            face.overlay().ifPresent(o -> g.blit(RenderPipelines.GUI_TEXTURED, giver.texture(),
                    2, y + 2, o.u(), o.v(), inner, inner, face.w(), face.h(), size[0], size[1], 0xFFFFFFFF));
        }
    }

    /**
     * The width and height are the image's pixel dimensions, used only to compute the portrait's v
     * range.
     */
    private record Picture(Identifier texture, int width, int height) {
    }

    /**
     * Misses are cached as empty too, so a missing or unreadable portrait is looked up only once
     * for each screen instance, not every frame.
     */
    private final Map<Identifier, Optional<Picture>> pictures = new HashMap<>();

    private Optional<Picture> picture(final Identifier id) {
        return this.pictures.computeIfAbsent(id, key -> {
            // The portrait id keeps its namespace and is mapped to a PNG under
            // textures/gui/wover/.
            final Identifier texture = Identifier.fromNamespaceAndPath(
                    key.getNamespace(), "textures/gui/wover/" + key.getPath() + ".png");
            final Optional<Resource> resource =
                    this.minecraft.getResourceManager().getResource(texture);
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            try (var in = resource.get().open();
                 var image = NativeImage.read(in)) {
                return Optional.of(new Picture(texture, image.getWidth(), image.getHeight()));
            } catch (final Exception e) {
                return Optional.empty();
            }
        });
    }

}
