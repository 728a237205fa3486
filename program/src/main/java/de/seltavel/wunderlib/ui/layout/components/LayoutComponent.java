package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Rectangle;
import de.seltavel.wunderlib.ui.layout.values.Value;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * A box of a screen layout. Its width and height are {@link Value}s: fixed, the size of its content
 * plus padding, or the room its parent gives. Its parent places it ({@link #setBounds}); it is
 * drawn with the graphics moved to its corner.
 *
 * @param <R> what draws the component's own face
 * @param <L> the component itself, returned by the setters
 */
public abstract class LayoutComponent<R extends ComponentRenderer, L extends LayoutComponent<R, L>> implements GuiEventListener {
    /** How a component sits in room that is larger than itself. */
    public enum Alignment { MIN, CENTER, MAX }

    protected final Value width;
    protected final Value height;
    protected final R renderer;
    /** The component's area, relative to its parent's corner. */
    protected Rectangle relativeBounds = new Rectangle(0, 0, 0, 0);
    /** The component's area on the screen. */
    protected Rectangle screenBounds = new Rectangle(0, 0, 0, 0);
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;
    protected Alignment horizontalAlignment = Alignment.MIN;
    protected Alignment verticalAlignment = Alignment.MIN;
    protected String debugName;
    private boolean focused;

    protected LayoutComponent(Value width, Value height, R renderer) {
        this.width = width;
        this.height = height;
        this.renderer = renderer;
    }

    @SuppressWarnings("unchecked")
    protected L self() {
        return (L) this;
    }

    /** The width of the content, padding excluded. */
    public abstract int getContentWidth();

    /** The height of the content, padding excluded. */
    public abstract int getContentHeight();

    /** The width the component takes when {@code room} pixels are given. */
    public int preferredWidth(int room) {
        return width.calculate(getContentWidth() + paddingLeft + paddingRight, room);
    }

    /** The height the component takes when {@code room} pixels are given. */
    public int preferredHeight(int room) {
        return height.calculate(getContentHeight() + paddingTop + paddingBottom, room);
    }

    /** Places the component at (x, y) of its parent, whose corner is at (parentLeft, parentTop) on the screen. */
    public void setBounds(int parentLeft, int parentTop, int x, int y, int width, int height) {
        Rectangle old = relativeBounds;
        relativeBounds = new Rectangle(x, y, width, height);
        screenBounds = new Rectangle(parentLeft + x, parentTop + y, width, height);
        layoutChildren();
        if (!old.sameSize(relativeBounds)) onBoundsChanged();
    }

    /** Places the children once the component's own area is known. */
    protected void layoutChildren() {
    }

    /** The component's size changed. */
    protected void onBoundsChanged() {
    }

    public L setDebugName(String name) {
        this.debugName = name;
        return self();
    }

    public L setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        return self();
    }

    public L alignLeft() {
        horizontalAlignment = Alignment.MIN;
        return self();
    }

    public L centerHorizontal() {
        horizontalAlignment = Alignment.CENTER;
        return self();
    }

    /** Where a box of {@code size} starts in room of {@code room} pixels. */
    protected static int align(Alignment alignment, int room, int size) {
        return switch (alignment) {
            case MIN -> 0;
            case CENTER -> (room - size) / 2;
            case MAX -> room - size;
        };
    }

    /**
     * Draws the component. The mouse is given relative to the parent's corner, {@code clipRect} is
     * the parent's visible part on the screen.
     */
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks, Rectangle clipRect) {
        Rectangle clip = clipRect.intersect(screenBounds);
        graphics.pose().pushMatrix();
        graphics.pose().translate(relativeBounds.left, relativeBounds.top);
        renderInBounds(graphics, mouseX - relativeBounds.left, mouseY - relativeBounds.top, deltaTicks,
                new Rectangle(0, 0, relativeBounds.width, relativeBounds.height), clip);
        graphics.pose().popMatrix();
    }

    /** Draws the component's face with the graphics at its corner. */
    protected void renderInBounds(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
                                  Rectangle renderBounds, Rectangle clipRect) {
        if (renderer != null) renderer.renderInBounds(graphics, mouseX, mouseY, deltaTicks, renderBounds, clipRect);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return screenBounds.contains(mouseX, mouseY);
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (debugName == null ? "" : " '" + debugName + "'") + " " + relativeBounds;
    }
}
