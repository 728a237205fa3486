// Stand-in for WTHIT (not served from Maven Central): a common (both sides) plugin, which WTHIT finds through waila_plugins.json.
package mcp.mobius.waila.api;

public interface IWailaCommonPlugin {
    void register(ICommonRegistrar registrar);
}
