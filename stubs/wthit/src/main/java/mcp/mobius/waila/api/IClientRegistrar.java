// Stand-in for WTHIT (not served from Maven Central): what a client plugin registers: tooltip providers by target type.
package mcp.mobius.waila.api;

public interface IClientRegistrar {
    /** Adds a provider to the head of the tooltip of entities of the type, ordered by priority. */
    void head(IEntityComponentProvider provider, Class<?> type, int priority);
}
