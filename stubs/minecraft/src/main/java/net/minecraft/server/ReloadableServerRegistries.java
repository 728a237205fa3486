// Stand-in for Minecraft (not served from Maven Central): the registries that are reloaded with the data packs (loot tables,
// predicates, …); the stand-in reloads none, so its lookup is the server's registries.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public record Holder(HolderLookup.Provider lookup) {
    }
}
