/*
 * Describes a price in items and experience levels, decoded from data, and checks and collects it
 * from a server player. canPay compares the player's level and the summed count of matching stacks
 * against the cost; pay then lowers levels and shrinks stacks slot by slot; describe builds the
 * menu text. Creative players and free costs skip both checks and payment.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A cost: items pulled out of the inventory, experience levels taken off the
 * bar, or both. Creative players pay nothing.
 */
public record DownedCost(Optional<DownedCost.ItemPart> item, int xpLevels) {

    /**
     * The item half of a cost, named by registry id; in data, count defaults to 1 and must be
     * positive.
     */
    public record ItemPart(Identifier id, int count) {
        public static final Codec<ItemPart> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("id").forGetter(ItemPart::id),
                ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(ItemPart::count)
        ).apply(i, ItemPart::new));

        /**
         * Empty when the built-in item registry has no item under this id.
         */
        public Optional<Item> resolve() {
            return BuiltInRegistries.ITEM.getOptional(this.id);
        }
    }

    /**
     * No item means a levels-only cost; xp_levels defaults to 0 and the codec rejects negatives.
     */
    public static final Codec<DownedCost> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemPart.CODEC.optionalFieldOf("item").forGetter(DownedCost::item),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("xp_levels", 0).forGetter(DownedCost::xpLevels)
    ).apply(i, DownedCost::new));

    /** Shortcut */
    public static DownedCost items(Identifier id, int count) {
        return new DownedCost(Optional.of(new ItemPart(id, count)), 0);
    }
    /** Shortcut */
    public static DownedCost xp(int levels) {
        return new DownedCost(Optional.empty(), levels);
    }

    /** @return true if there's no cost */
    public boolean isFree() {
        // A negative level count passed to the constructor also counts as free.
        return item.isEmpty() && xpLevels <= 0;
    }

    private int carried(ServerPlayer player, Item wanted) {
        int total = 0;
        // Sums matching stacks over every slot, so an item split across slots counts in full:
        // stacks of 2 and 1 give 3.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(wanted))
                total += stack.getCount();
        }
        return total;
    }

    /** A pack may list an item this game does not know: such a cost can never be paid. */
    public boolean canPay(ServerPlayer player) {
        if (player.isCreative() || this.isFree()) return true;
        // Levels are checked before items, so a player short on levels fails even when carrying
        // the items.
        if (player.experienceLevel < xpLevels) return false;
        if (item.isEmpty()) return true;
        var wanted = item.get().resolve();
        return wanted.isPresent() && carried(player, wanted.get()) >= item.get().count();
    }

    /** Take the cost. Call only after {@link #canPay} said yes, or it simply finds less to take. */
    public void pay(ServerPlayer player) {
        if (player.isCreative() || this.isFree()) return;
        if (xpLevels > 0) player.giveExperienceLevels(-xpLevels);
        if (item.isEmpty()) return;
        var wanted = item.get().resolve();
        if (wanted.isEmpty()) return;
        int left = this.item.get().count();
        // Takes from slots in index order and stops once the full count is gone: for 3 wanted with
        // stacks of 2 and 1, the first gives 2 and the second 1.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && left > 0; slot++) {
            var stack = player.getInventory().getItem(slot);
            if (stack.is(wanted.get())) {
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
            }
        }
    }

    /** A readable description of the cost, e.g. for a menu. */
    public Component describe() {
        Component text = null;
        if (item.isPresent()) {
            // An unknown item falls back to its raw id as text.
            Component name = item.get().resolve()
                                  .map(i -> new ItemStack(i).getHoverName())
                                  .orElse(Component.literal(this.item.get().id().toString()));
            text = Component.literal(item.get().count() + "x ").append(name);
        }
        if (xpLevels > 0) {
            Component levels = Component.translatable("wover.story.cost.xp_levels", xpLevels);
            // With both parts, the item text and the levels are joined through the
            // "wover.story.cost.and" translation.
            text = text == null ? levels
                   : Component.translatable("wover.story.cost.and", text, levels);
        }
        // A cost with neither part yields an empty component rather than null.
        return text == null ? Component.empty() : text;
    }


}
