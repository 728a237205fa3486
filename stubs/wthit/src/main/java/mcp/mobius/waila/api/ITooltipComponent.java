// Stand-in for WTHIT (not served from Maven Central): a piece of a tooltip line that draws itself.
package mcp.mobius.waila.api;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface ITooltipComponent {
    int getWidth();

    int getHeight();

    void render(GuiGraphicsExtractor graphics, int x, int y, DeltaTracker delta);
}
