// Stand-in for Minecraft (not served from Maven Central): a player's 41 slots: 36 main (9 hotbar), 4 armour, 1 offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /** Ticks every carried stack on the server (Item.inventoryTick) with its slot: the selected one is the main hand, the rest of the main slots none. */
    public void tick() {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            EquipmentSlot slot = switch (i) {
                case 36 -> EquipmentSlot.FEET;
                case 37 -> EquipmentSlot.LEGS;
                case 38 -> EquipmentSlot.CHEST;
                case 39 -> EquipmentSlot.HEAD;
                case SLOT_OFFHAND -> EquipmentSlot.OFFHAND;
                default -> i == selected ? EquipmentSlot.MAINHAND : null;
            };
            stack.getItem().inventoryTick(stack, level, player, slot);
        }
    }

    /** Puts the stack into matching stacks first, then into free main slots; what fits is taken from the stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack in = items.get(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.getCount() < in.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                in.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.split(moved));
            }
        }
        return stack.isEmpty();
    }

    /** Adds what fits; the rest is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty() && player.level() instanceof net.minecraft.server.level.ServerLevel level) player.spawnAtLocation(level, stack.copy());
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack in : items) if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) return true;
        return false;
    }

    /**
     * Counts the matching items here and in the crafting slots, up to maxCount; unless countOnly, also takes them away.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, boolean countOnly, int maxCount, Container craftSlots) {
        int total = 0;
        List<Container> containers = craftSlots == null ? List.of(this) : List.of(this, craftSlots);
        for (Container c : containers) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack in = c.getItem(i);
                if (in.isEmpty() || !predicate.test(in)) continue;
                int take = maxCount < 0 ? in.getCount() : Math.min(in.getCount(), maxCount - total);
                total += take;
                if (!countOnly) {
                    in.shrink(take);
                    if (in.isEmpty()) c.setItem(i, ItemStack.EMPTY);
                }
                if (maxCount >= 0 && total >= maxCount) return total;
            }
        }
        return total;
    }
}
