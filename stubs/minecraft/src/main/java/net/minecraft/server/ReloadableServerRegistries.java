// Stand-in for Minecraft (not served from Maven Central): the registries that are reloaded with the data packs (loot tables,
// predicates, …); the stand-in reloads none, so its lookup is the server's registries.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public record Holder(HolderLookup.Provider lookup) {
        /** The loot table under the key; {@link LootTable#EMPTY} when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lookup.lookup(Registries.LOOT_TABLE).flatMap(tables -> tables.get(key))
                    .map(net.minecraft.core.Holder::value).orElse(LootTable.EMPTY);
        }
    }
}
