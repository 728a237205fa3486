package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Rectangle;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws a component's own face. The graphics are moved to the component's corner and the mouse is
 * given relative to it; {@code bounds} is the component's area there, {@code clipRect} the visible
 * part on the screen.
 */
@FunctionalInterface
public interface ComponentRenderer {
    void renderInBounds(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks, Rectangle bounds, Rectangle clipRect);
}
