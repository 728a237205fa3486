// Stand-in for Minecraft (not served from Maven Central): display entities; the item display keeps its item.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        /**
         * Minecraft's display entities also save transformation, billboard, brightness, view range
         * and the item display's transform mode; this stub keeps only the item.
         */
        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            itemStack = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            if (!itemStack.isEmpty()) output.store("item", ItemStack.CODEC, itemStack);
        }
    }
}
