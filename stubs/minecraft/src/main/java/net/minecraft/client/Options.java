// Stand-in for Minecraft (not served from Maven Central): the client options; only the key mappings are kept.
package net.minecraft.client;

import java.util.List;

import net.minecraft.standin.ClientHooks;

public class Options {
    /** Every key mapping, those that mods registered included. */
    public final List<KeyMapping> keyMappings = ClientHooks.KEY_MAPPINGS;
}
