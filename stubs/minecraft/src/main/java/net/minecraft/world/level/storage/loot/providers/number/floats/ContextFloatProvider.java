// Stand-in for Minecraft (not served from Maven Central): a number drawn in a loot context.
package net.minecraft.world.level.storage.loot.providers.number.floats;

import net.minecraft.world.level.storage.loot.LootJson;

public interface ContextFloatProvider extends LootJson {
}
