// Stand-in for WTHIT (not served from Maven Central): what a common plugin registers, here its config options.
package mcp.mobius.waila.api;

import net.minecraft.resources.Identifier;

public interface ICommonRegistrar {
    /** Declares a boolean option that is kept on this side only, with its default. */
    void localConfig(Identifier key, boolean defaultValue);
}
