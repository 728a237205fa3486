// Stand-in for WTHIT (not served from Maven Central): the plugins' options.
package mcp.mobius.waila.api;

import net.minecraft.resources.Identifier;

public interface IPluginConfig {
    boolean getBoolean(Identifier key);
}
