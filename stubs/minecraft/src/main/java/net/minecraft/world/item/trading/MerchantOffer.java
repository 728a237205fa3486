// Stand-in for Minecraft (not served from Maven Central): one trade: costs, result, uses and price changes.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private int specialPriceDiff;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = costA;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
    }

    /** The first cost with the special price difference applied, at least one item. */
    public ItemStack getCostA() {
        return baseCostA.itemStack().copyWithCount(Math.max(1, Math.min(baseCostA.count() + specialPriceDiff, 99)));
    }

    public ItemStack getResult() {
        return result;
    }

    public int getUses() {
        return uses;
    }

    public void resetUses() {
        uses = 0;
    }

    public void increaseUses() {
        uses++;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void setSpecialPriceDiff(int diff) {
        this.specialPriceDiff = diff;
    }
}
