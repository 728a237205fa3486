// Stand-in for WTHIT (not served from Maven Central): a client plugin, which WTHIT finds through waila_plugins.json.
package mcp.mobius.waila.api;

public interface IWailaClientPlugin {
    void register(IClientRegistrar registrar);
}
