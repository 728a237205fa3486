package de.seltavel.wover.story.api;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Item marks: an {@link Identifier} a story item carries in its {@link DataComponents#CUSTOM_DATA custom-data
 * component}, so stacks of the same story item can be recognised whatever else they carry.
 */
public final class StoryItemMarks {
    /**
     * The {@code custom_data} tag the mark rides under — namespaced because stacks carry tags that are not ours.
     */
    public static final String KEY = "wover:story_item";

    private StoryItemMarks() {

    }

    /**
     * Mark {@code stack} with {@code id}. An id with an empty path leaves the stack untouched.
     */
    public static void mark(final ItemStack stack, final Identifier id) {
        // Guard against marking with a blank id, which markOf could not meaningfully match on.
        if (id.getPath().isEmpty()) return;
        // update keeps the other custom-data keys on the stack; an existing mark under KEY is
        // overwritten.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(KEY, id.toString()));
    }

    /**
     * The mark {@code stack} carries, if any and if it parses.
     */
    public static Optional<Identifier> markOf(final ItemStack stack) {
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Optional.empty();
        // Reads from a copy, so the stack's component is never changed by looking.
        final CompoundTag tag = data.copyTag();
        // A missing key or a string that does not parse as an Identifier both give empty.
        return tag.getString(KEY).flatMap(s -> Optional.ofNullable(Identifier.tryParse(s)));
    }

    /**
     * Whether {@code player} carries anything {@code test} accepts — the inventory first, then the cursor, because an
     * item held on the mouse is still an item the player has.
     */
    public static boolean has(final Player player, final Predicate<ItemStack> test) {
        final Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            final ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && test.test(stack)) return true;
        }

        // The cursor stack lives on the open menu, not in the inventory, so it needs its own test.
        final ItemStack carried = player.containerMenu.getCarried();
        return !carried.isEmpty() && test.test(carried);
    }

    /**
     * Whether {@code player} carries anything like {@code sample}: a marked sample is found by its mark, any other by
     * item and components.
     */
    public static boolean hasLike(final Player player, final ItemStack sample) {
        final Optional<Identifier> mark = markOf(sample);
        if (mark.isPresent()) {
            // Marks are compared as Optionals: stacks with the same mark match whatever their
            // item, count or other components.
            return has(player, stack -> mark.equals(markOf(stack)));
        }
        // Unmarked samples need the same item and the same components; stack count is not
        // compared.
        return has(player, stack -> ItemStack.isSameItemSameComponents(stack, sample));
    }
}
