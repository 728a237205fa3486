package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Rectangle;
import de.seltavel.wunderlib.ui.layout.values.Value;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A component that draws itself: subclasses give their content size and draw in
 * {@link #customRender}, with the graphics at their corner and the mouse relative to it.
 */
public abstract class CustomRenderComponent<C extends CustomRenderComponent<C>> extends LayoutComponent<ComponentRenderer, C> {
    protected final Font font = Minecraft.getInstance().font;

    protected CustomRenderComponent(Value width, Value height) {
        super(width, height, null);
    }

    protected abstract void customRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
                                         Rectangle bounds, Rectangle clipRect);

    @Override
    protected void renderInBounds(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
                                  Rectangle renderBounds, Rectangle clipRect) {
        customRender(graphics, mouseX, mouseY, deltaTicks, renderBounds, clipRect);
    }
}
