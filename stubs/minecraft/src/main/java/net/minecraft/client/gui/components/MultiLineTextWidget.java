// Stand-in for Minecraft (not served from Maven Central): text wrapped to a width (and at its line breaks), optionally centred.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Splits its message with the font at maxWidth and takes the widest line and the line count times
 * the line height as its size, on creation and on each setMaxWidth; drawing splits again and
 * records each line below the last, centred in its width when asked.
 */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;

    public MultiLineTextWidget(Component message, Font font) {
        super(0, 0, 0, 0, message);
        this.font = font;
        measure();
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        measure();
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    private List<FormattedCharSequence> lines() {
        return font.split(getMessage(), maxWidth);
    }

    private void measure() {
        List<FormattedCharSequence> lines = lines();
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        setSize(width, lines.size() * font.lineHeight);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int y = getY();
        for (FormattedCharSequence line : lines()) {
            int x = centered ? getX() + (getWidth() - font.width(line)) / 2 : getX();
            graphics.text(font, line, x, y, 0xFFFFFFFF);
            y += font.lineHeight;
        }
    }
}
