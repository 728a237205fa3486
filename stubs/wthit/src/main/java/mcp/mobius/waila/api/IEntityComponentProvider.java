// Stand-in for WTHIT (not served from Maven Central): adds lines to the tooltip of a looked-at entity.
package mcp.mobius.waila.api;

public interface IEntityComponentProvider {
    default void appendHead(ITooltip tooltip, IEntityAccessor accessor, IPluginConfig config) {
    }
}
