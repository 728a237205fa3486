// Stand-in for Minecraft (not served from Maven Central): a loot table; only its key is used by blocks here.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
