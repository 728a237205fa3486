// Stand-in for Minecraft (not served from Maven Central): an integer drawn in a loot context: a constant or a uniform range.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import net.minecraft.world.level.storage.loot.LootJson;

public interface ContextIntProvider extends LootJson {
}
