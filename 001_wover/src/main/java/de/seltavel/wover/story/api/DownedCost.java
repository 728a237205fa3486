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
 * What keeping a downed spectator alive costs a player.
 * <p>
 * Both parts optional, any combination allowed.
 *
 * @param item     an item from the player's inventory, by id
 * @param xpLevels levels spent out of the player's experience bar
 */
public record DownedCost(Optional<DownedCost.ItemPart> item, int xpLevels) {
    /**
     * @param id    the item id
     * @param count the amount, at least one
     */
    public record ItemPart(Identifier id, int count) {
        public static final Codec<ItemPart> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        Identifier.CODEC.fieldOf("id").forGetter(ItemPart::id),
                        ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(ItemPart::count)
                )
                .apply(i, ItemPart::new)
        );

        /**
         * Resolves the item id in the registry.
         *
         * @return the item, or empty when unknown
         */
        public Optional<Item> resolve() {
            return BuiltInRegistries.ITEM.getOptional(this.id);
        }
    }

    public static final Codec<DownedCost> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    ItemPart.CODEC.optionalFieldOf("item").forGetter(DownedCost::item),
                    ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("xp_levels", 0).forGetter(DownedCost::xpLevels)
            )
            .apply(i, DownedCost::new)
    );

    public static DownedCost items(Identifier id, int count) {
        // The count is not checked here, while the codec requires it to be positive.
        return new DownedCost(Optional.of(new ItemPart(id, count)), 0);
    }

    public static DownedCost xp(int levels) {
        return new DownedCost(Optional.empty(), levels);
    }

    /**
     * @return whether this costs nothing at all
     */
    public boolean isFree() {
        // Any xpLevels at or below zero counts as no XP cost. The codec rejects negative levels,
        // but the constructor and xp() do not check them.
        return this.item.isEmpty() && this.xpLevels <= 0;
    }

    /**
     * Sums the stack sizes of every inventory slot holding this item type, spread over any number
     * of stacks.
     */
    private int carried(ServerPlayer player, Item wanted) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(wanted)) total += stack.getCount();
        }
        return total;
    }

    /**
     * @param player the player
     *
     * @return whether the player can pay, always true for creative players
     */
    public boolean canPay(ServerPlayer player) {
        // Creative players and free costs always pass. XP is checked before the item. An item id
        // missing from the registry makes the cost unpayable here.
        if (player.isCreative() || this.isFree()) return true;
        if (player.experienceLevel < this.xpLevels) return false;
        if (this.item.isEmpty()) return true;
        Optional<Item> wanted = this.item.get().resolve();
        return wanted.isPresent() && this.carried(player, wanted.get()) >= this.item.get().count();
    }

    /**
     * Takes the cost from the player. Does nothing for creative players, and the caller
     * should {@link #canPay(ServerPlayer)} first.
     *
     * @param player the player
     */
    public void pay(ServerPlayer player) {
        if (player.isCreative() || this.isFree()) return;
        // A negative amount through giveExperienceLevels removes levels. This runs before the item
        // part and does not check itself whether the player has enough.
        if (this.xpLevels > 0) player.giveExperienceLevels(-this.xpLevels);
        if (this.item.isEmpty()) return;
        Optional<Item> wanted = this.item.get().resolve();
        if (wanted.isEmpty()) return;
        int left = this.item.get().count();
        // Takes from slots in index order until the count is met. Count 5 with stacks of 3 and 4
        // takes all 3 from the first and 2 from the second. If the player carries fewer, whatever
        // is there is taken.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && left > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(wanted.get())) {
                int taken = Math.min(left, stack.getCount());
                // Shrinks the slot's stack in place, so the change lands directly in the
                // inventory.
                stack.shrink(taken);
                left -= taken;
            }
        }
    }

    /**
     * A human readable description of the cost, for offering it to the player.
     *
     * @return the description. Empty when the cost is free.
     */
    public Component describe() {
        Component text = null;
        if (this.item.isPresent()) {
            // An id missing from the registry is shown as its raw id text instead of an item name.
            Component name = this.item.get().resolve()
                    .map(i -> new ItemStack(i).getHoverName())
                    .orElse(Component.literal(this.item.get().id().toString()));
            // Reads like "3x " followed by the item name. If XP is also due, both parts are joined
            // through the wover.story.cost.and translation.
            text = Component.literal(this.item.get().count() + "x ").append(name);
        }
        if (this.xpLevels > 0) {
            Component levels = Component.translatable("wover.story.cost.xp_levels", this.xpLevels);
            text = text == null
                    ? levels
                    : Component.translatable("wover.story.cost.and", text, levels);
        }
        // Neither part applies, which gives an empty component.
        return text == null ? Component.empty() : text;
    }
}
