// Stand-in for Minecraft (not served from Maven Central): a villager as plain state.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob implements InventoryCarrier {
    private final SimpleContainer inventory = new SimpleContainer(8);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    public SimpleContainer getInventory() {
        return inventory;
    }
}
