/*
 * Shows one line of text measured by the game font: its content is the text's width and one line
 * height, which the inherited preferred sizes add padding to, and drawing places the line inside
 * the box its parent gives.
 */
package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Value;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * One line of text in a colour, placed in its box by its alignment.
 */
public class Text extends LayoutComponent<ComponentRenderer, Text> {
    private final Font font = Minecraft.getInstance().font;
    private final Component text;
    private int color = 0xFFFFFFFF;

    public Text(Value width, Value height, Component text) {
        super(width, height, null);
        this.text = text;
    }

    public Text setColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    public int getContentWidth() {
        return font.width(text);
    }

    @Override
    public int getContentHeight() {
        return font.lineHeight;
    }

    @Override
    protected void renderInBounds(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks,
                                  de.seltavel.wunderlib.ui.layout.values.Rectangle renderBounds,
                                  de.seltavel.wunderlib.ui.layout.values.Rectangle clipRect) {
        // Measured again at draw time; centred, a 100 pixel box and a 40 pixel line start at (100
        // - 40) / 2 = 30.
        int x = align(horizontalAlignment, renderBounds.width, font.width(text));
        int y = align(verticalAlignment, renderBounds.height, font.lineHeight);
        graphics.text(font, text, x, y, color);
    }
}
