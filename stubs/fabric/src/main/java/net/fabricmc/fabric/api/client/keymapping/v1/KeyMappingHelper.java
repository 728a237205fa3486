// Stand-in for the Fabric API (not served from Maven Central): adds a mod's key mapping to the client options
// (net.minecraft.standin.ClientHooks.KEY_MAPPINGS), so its key clicks it.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.standin.ClientHooks;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        ClientHooks.KEY_MAPPINGS.add(mapping);
        return mapping;
    }
}
