// Stand-in for WTHIT (not served from Maven Central): empty room in a tooltip line.
package mcp.mobius.waila.api.component;

import mcp.mobius.waila.api.ITooltipComponent;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public record SpacingComponent(int getWidth, int getHeight) implements ITooltipComponent {
    @Override
    public void render(GuiGraphicsExtractor graphics, int x, int y, DeltaTracker delta) {
    }
}
