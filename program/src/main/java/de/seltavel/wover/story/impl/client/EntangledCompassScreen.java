/*
 * Lists the places carried by an entangled-compass payload as rows inside the journal's card and
 * lets the player pick one with the mouse or keyboard. A pick sends the chosen key through
 * ClientEntangledCompass.select and closes the screen. The screen and its inner PlaceList share
 * the scroll offset and the cursor row. Each render clamps scroll, records the view height and
 * sets the hovered row. Key handling, reveal and clicks all act on the values from the last
 * render, so a click before the first render picks nothing.
 */
package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.impl.net.EntangledCompassPayload;
import de.seltavel.wunderlib.ui.layout.components.Container;
import de.seltavel.wunderlib.ui.layout.components.HorizontalStack;
import de.seltavel.wunderlib.ui.layout.components.LayoutComponent;
import de.seltavel.wunderlib.ui.layout.components.Text;
import de.seltavel.wunderlib.ui.layout.components.VerticalStack;
import de.seltavel.wunderlib.ui.layout.values.Rectangle;
import de.seltavel.wunderlib.ui.vanilla.LayoutScreen;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The screen for an Entangled Compass: a card listing the places this compass can point
 * to, behind the same backdrop as the {@link JournalScreen}. Picking a row selects that
 * place and closes the screen.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public class EntangledCompassScreen extends LayoutScreen {

    /**
     * Each place row is 29 pixels tall; this drives layout, scrolling and hit-testing alike.
     * CARD_CHROME is the extra height added around the rows when sizing the card, so three places
     * give 3 * 29 + 38 = 125.
     */
    private static final int ROW_HEIGHT = 29;
    private static final int CARD_CHROME = 38;

    /**
     * Row indexes used by cursor, hovered and pick are indexes into this payload's places list.
     */
    private final EntangledCompassPayload payload;
    /**
     * Pixel offset of the list, changed by the mouse wheel and by reveal; it is only clamped
     * during the next render.
     */
    private int scroll;
    /** The keyboard cursor's row, or -1 when there are no places. */
    private int cursor;
    /**
     * Null until initContent builds the layout, which is why the input handlers check it.
     */
    private PlaceList list;

    public EntangledCompassScreen(EntangledCompassPayload payload) {
        super((Runnable) null, title(payload), 0, 0, 0, 0);
        this.payload = payload;
        // Starts the cursor on the selected place's row, else on row 0, else -1 when there are no
        // places.
        this.cursor = indexOf(payload.selected().orElse(null));
    }

    /**
     * Uses the compass item's display name when its id is registered, otherwise the raw id text.
     */
    private static Component title(EntangledCompassPayload payload) {
        return BuiltInRegistries.ITEM.getOptional(payload.compass())
                .map(item -> new ItemStack(item).getHoverName())
                .orElse(Component.literal(payload.compass().toString()));
    }

    /**
     * A null key matches no row, so it falls through to the same fallback as an unknown key.
     */
    private int indexOf(@Nullable String key) {
        List<EntangledCompassPayload.Place> places = payload.places();
        for (int i = 0; i < places.size(); i++) {
            if (places.get(i).key().equals(key)) return i;
        }
        // No match falls back to the first row; -1 only when there are no places.
        return places.isEmpty() ? -1 : 0;
    }

    public EntangledCompassPayload payload() {
        return payload;
    }

    @Override
    protected LayoutComponent<?, ?> createScreen(LayoutComponent<?, ?> layout) {
        return layout;
    }

    @Override
    protected LayoutComponent<?, ?> initContent() {
        // Example with a 9-pixel font, a 400 by 240 screen and three places: lineHeight 11,
        // cardWidth 320, cardMargin 40, headerHeight 36, available 184, cardHeight 125, spare 39.
        int lineHeight = font.lineHeight + 2;
        int cardWidth = Math.max(200, Math.min(320, this.width - 32));
        int cardMargin = Math.max(8, (this.width - cardWidth) / 2);

        // Size the card to its rows (at least two), up to the height left on screen;
        // past that the list scrolls.
        int rows = Math.max(2, payload.places().size());
        int innerHeight = rows * ROW_HEIGHT + CARD_CHROME;
        int headerHeight = 8 + lineHeight + 2 + lineHeight + 4;
        int available = Math.max(80, this.height - headerHeight - 20);
        int cardHeight = Math.min(innerHeight, available);
        int spare = Math.max(10, (this.height - headerHeight - cardHeight) / 2);

        // Stacks, from top to bottom: a spacer, the title, the hint, the card row, then a matching
        // spacer, so the block is centred vertically.
        var stack = new VerticalStack(fill(), fill()).setDebugName("entangled compass");
        stack.addSpacer(spare);
        stack.add(new Text(fill(), fixed(lineHeight), getTitle()).centerHorizontal().setColor(0xFFD8CBA0));
        stack.addSpacer(2);
        stack.add(new Text(fill(), fixed(lineHeight),
                Component.translatable("wover.story.entangled_compass.hint")).centerHorizontal().setColor(0xFFB0A892));
        stack.addSpacer(4);

        var row = new HorizontalStack(fill(), fixed(cardHeight)).setDebugName("card row");
        row.addSpacer(cardMargin);
        this.list = new PlaceList();
        row.add(new JournalScreen.Card(fill(), 28, list));
        row.addSpacer(cardMargin);
        stack.add(row);
        stack.addSpacer(spare);

        var root = new Container(fill(), fill()).setDebugName("root");
        root.addChild(stack);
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
    public boolean keyPressed(KeyEvent event) {
        // Escape closes; two keys step the cursor through the rows, two others pick its row.
        if (event.isEscape()) {
            this.onClose();
            return true;
        }
        int count = payload.places().size();
        // The cursor is clamped to the list, so pressing up on row 0 stays on row 0; reveal then
        // scrolls the new row into view.
        if (count > 0 && (event.key() == GLFW.GLFW_KEY_DOWN || event.key() == GLFW.GLFW_KEY_UP)) {
            cursor = Math.max(0, Math.min(count - 1, cursor + (event.key() == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            if (list != null) list.reveal(cursor);
            return true;
        }
        // Also requires cursor >= 0 so that Enter never picks from an empty list.
        if (count > 0 && cursor >= 0
                && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
            pick(cursor);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The layout sees the click first. The left button then picks the row hovered at the last
        // render, and the click is always consumed.
        super.mouseClicked(event, doubleClick);
        // hovered is only set during the last render, so it is -1 until the first render.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && list != null && list.hovered >= 0) {
            pick(list.hovered);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls 16 pixels per wheel step; a negative scrollY (wheel down) increases the offset,
        // and render clamps any overshoot.
        scroll += (int) Math.round(-scrollY * 16);
        return true;
    }

    /**
     * The index must be a valid row; callers pass either the clamped cursor or a hovered row found
     * during render.
     */
    private void pick(int index) {
        EntangledCompassPayload.Place place = payload.places().get(index);
        ClientEntangledCompass.select(payload, place.key());
        // The screen closes after a pick.
        this.onClose();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        // Same backdrop as the journal.
        JournalScreen.backdrop(graphics, minecraft, this.width, this.height);
    }

    /** The scrollable rows of possible places. */
    private final class PlaceList extends JournalScreen.Plain<PlaceList> {

        /** The row under the mouse as of the last render, or -1. */
        int hovered = -1;
        private int viewHeight;

        PlaceList() {
            setDebugName("place list");
        }

        /**
         * Scrolls just enough to show the row, using the view height from the last render. For
         * example, with viewHeight 100 and index 5, top is 145 and the row bottom 174 exceeds 100,
         * so scroll becomes 74.
         */
        void reveal(int index) {
            int top = index * ROW_HEIGHT;
            if (top < scroll) scroll = top;
            if (top + ROW_HEIGHT > scroll + viewHeight) scroll = top + ROW_HEIGHT - viewHeight;
        }

        @Override
        protected void customRender(GuiGraphicsExtractor graphics, int mx, int my, float partialTick,
                                    Rectangle bounds, Rectangle clip) {
            // Clearing hovered first means a row counts as hovered only if the mouse is over it
            // during this render.
            this.viewHeight = bounds.height;
            hovered = -1;
            List<EntangledCompassPayload.Place> places = payload.places();

            if (places.isEmpty()) {
                // Nothing to list: show a centered note instead of a blank card.
                List<FormattedCharSequence> lines = font.split(
                        Component.translatable("wover.story.entangled_compass.empty"),
                        Math.max(10, bounds.width - 4));
                // Centres the wrapped note vertically; the note is clamped to the top when it is
                // taller than the card.
                int y = Math.max(0, (bounds.height - lines.size() * (font.lineHeight + 2)) / 2);
                for (FormattedCharSequence line : lines) {
                    graphics.text(font, line, (bounds.width - font.width(line)) / 2, y, 0xFFB0A892, false);
                    y += font.lineHeight + 2;
                }
                return;
            }

            // Clamps scroll here. For example, five places give total 145; in a 100-pixel view
            // maxScroll is 45, so any offset is kept within 0 to 45.
            int total = places.size() * ROW_HEIGHT;
            int maxScroll = Math.max(0, total - bounds.height);
            scroll = Math.max(0, Math.min(maxScroll, scroll));

            // The selected place comes from the payload.
            final int rowWidth = bounds.width - 3;
            String chosen = payload.selected().orElse(null);
            for (int i = 0; i < places.size(); i++) {
                int y = i * ROW_HEIGHT - scroll;
                // Skips rows lying wholly above or below the view.
                if (y + ROW_HEIGHT < 0 || y > bounds.height) continue;
                EntangledCompassPayload.Place place = places.get(i);

                // Mouse coordinates are relative to the list. Hover stops three pixels short of
                // the right edge, where the scrollbar is drawn, and ignores points outside the
                // view.
                boolean isHovered = mx >= 0 && mx < rowWidth && my >= y && my < y + ROW_HEIGHT
                        && my >= 0 && my < bounds.height;
                if (isHovered) hovered = i;

                boolean isChosen = place.key().equals(chosen);
                if (isChosen) {
                    // Draws the brush stroke behind the payload's selected row, which is why its
                    // text switches to dark ink.
                    JournalScreen.BRUSH.draw(graphics, 0, y, rowWidth, ROW_HEIGHT);
                }

                boolean accent = isHovered || i == cursor;
                // Dark ink on the chosen row; known places read brighter than unknown ones.
                int name = isChosen ? 0xFF141210 : place.known() ? (accent ? 0xFFE8E2D0 : 0xFFB0A892) : (accent ? 0xFFA6A08C : 0xFF6F6A5E);
                int where = isChosen ? 0xFF141210 : 0xFF6F6A5E;
                // The arrow marks the keyboard cursor on any row except the chosen one.
                if (i == cursor && !isChosen) {
                    graphics.text(font, ">", 4, y + 6, name, false);
                }
                int textLeft = 13;
                // Leaves 13 pixels on each side: the left margin holds the cursor arrow.
                int textWidth = rowWidth - textLeft - 13;
                graphics.text(font, JournalScreen.fit(font, place.name().getString(), textWidth),
                        textLeft, y + 6, name, false);

                // Draws the location line at three-quarter scale. The fit width is divided by
                // 0.75, so a textWidth of 150 allows 200 unscaled pixels, which fill the same
                // screen width once scaled.
                graphics.pose().pushMatrix();
                graphics.pose().translate(textLeft, y + 17);
                graphics.pose().scale(0.75f, 0.75f);
                graphics.text(font, JournalScreen.fit(font, place.where().getString(), (int) (textWidth / 0.75f)),
                        0, 0, where, false);
                graphics.pose().popMatrix();
            }

            if (maxScroll > 0) {
                // The scrollbar's height is proportional to the visible fraction, with a minimum
                // of 8. For example, a 100-pixel view over 145 pixels of rows gives a bar of 68
                // pixels that moves through 32 pixels as scroll goes from 0 to 45.
                int barHeight = Math.max(8, bounds.height * bounds.height / total);
                int barY = (bounds.height - barHeight) * scroll / maxScroll;
                graphics.fill(bounds.width - 2, barY, bounds.width, barY + barHeight, 0xFFB0A892);
            }
        }
    }
}
