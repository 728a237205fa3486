// Stand-in for WTHIT (not served from Maven Central): one line of a tooltip, made of components side by side.
package mcp.mobius.waila.api;

public interface ITooltipLine {
    ITooltipLine with(ITooltipComponent component);
}
