// Stand-in for WTHIT (not served from Maven Central): a tooltip's lines, by id.
package mcp.mobius.waila.api;

import net.minecraft.resources.Identifier;

public interface ITooltip {
    /** The line of the id, or null. */
    ITooltipLine getLine(Identifier id);

    ITooltipLine setLine(Identifier id, ITooltipComponent component);
}
