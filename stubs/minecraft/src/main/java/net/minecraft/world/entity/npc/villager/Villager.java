// Stand-in for Minecraft (not served from Maven Central): a villager as plain state: its inventory and its type, profession and level
// (none until they are set: the stand-in has no villager types or professions of its own).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob implements InventoryCarrier {
    private final SimpleContainer inventory = new SimpleContainer(8);
    private VillagerData villagerData;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        this.villagerData = villagerData;
    }

    @Override
    public SimpleContainer getInventory() {
        return inventory;
    }
}
