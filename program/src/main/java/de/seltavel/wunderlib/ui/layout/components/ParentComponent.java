/*
 * Gives container components their shared plumbing: a list of children, the room inside the
 * padding, placing a child relative to this component, drawing children over its own face, and
 * handing input down. Placing reads this component's screenBounds, so it belongs in
 * layoutChildren, which setBounds runs only after both rectangles are stored.
 */
package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Rectangle;
import de.seltavel.wunderlib.ui.layout.values.Value;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A component that holds others: it draws them after its own face, in the order they were added,
 * and hands them the mouse and keys (a click to each until one takes it).
 */
public abstract class ParentComponent<L extends ParentComponent<L>> extends LayoutComponent<ComponentRenderer, L> {
    /**
     * Kept in insertion order: later children paint over earlier ones, yet earlier children see
     * input first.
     */
    protected final List<LayoutComponent<?, ?>> children = new ArrayList<>();

    protected ParentComponent(Value width, Value height) {
        super(width, height, null);
    }

    /** The room inside the padding. */
    protected int innerWidth() {
        // Clamped at zero when the padding is wider than the box: a width of 10 with padding 8 and
        // 6 gives -4, reported as 0.
        return Math.max(0, relativeBounds.width - paddingLeft - paddingRight);
    }

    protected int innerHeight() {
        return Math.max(0, relativeBounds.height - paddingTop - paddingBottom);
    }

    /** Places a child at (x, y) of this component's corner. */
    protected void place(LayoutComponent<?, ?> child, int x, int y, int width, int height) {
        // Passes this component's screen corner, so the child's screen rectangle is that corner
        // plus (x, y); the offsets count from the outer corner, so callers add padding themselves.
        child.setBounds(screenBounds.left, screenBounds.top, x, y, width, height);
    }

    @Override
    protected void renderInBounds(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
                                  Rectangle renderBounds, Rectangle clipRect) {
        super.renderInBounds(graphics, mouseX, mouseY, deltaTicks, renderBounds, clipRect);
        // The mouse goes on unchanged because it is already relative to this corner and each
        // child's render subtracts its own offset; clipRect is already narrowed to this component.
        for (LayoutComponent<?, ?> child : children) child.render(graphics, mouseX, mouseY, deltaTicks, clipRect);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Loops over a copy, so a handler that adds or removes children cannot break the loop; the
        // first child returning true ends it.
        for (LayoutComponent<?, ?> child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        for (LayoutComponent<?, ?> child : List.copyOf(children)) {
            if (child.mouseReleased(event)) return true;
        }
        return false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        for (LayoutComponent<?, ?> child : children) child.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        for (LayoutComponent<?, ?> child : List.copyOf(children)) {
            if (child.keyPressed(event)) return true;
        }
        return false;
    }
}
