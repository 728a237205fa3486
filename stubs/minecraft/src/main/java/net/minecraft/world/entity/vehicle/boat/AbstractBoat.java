// Stand-in for Minecraft (not served from Maven Central): a boat: its kind and the item it drops.
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class AbstractBoat extends Entity {
    private final Supplier<Item> dropItem;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
        this.dropItem = dropItem;
    }

    public Item getDropItem() {
        return dropItem.get();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /** A hit breaks the boat, which drops its item. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // One hit breaks the boat and always drops it, unlike Minecraft, where damage must build
        // up first and creative players get no drop.
        if (isInvulnerableToBase(source)) return false;
        spawnAtLocation(level, new ItemStack(getDropItem()));
        discard();
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }
}
