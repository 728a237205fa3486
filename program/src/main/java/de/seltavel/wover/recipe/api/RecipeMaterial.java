package de.seltavel.wover.recipe.api;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * What a recipe ingredient is made of: an item tag, one or more items, item stacks, or an item known only later.
 * Written as an item id, a {@code #tag}, or a list of item ids.
 */
public interface RecipeMaterial {
    Codec<RecipeMaterial> CODEC = RecipeMaterialCodec.CODEC;

    /** Receives the tag or the items of a material. */
    interface Consumer {
        void apply(TagKey<Item> tag);

        void apply(ItemLike... items);

        void apply(ItemStack... stacks);
    }

    /** Hands the material's tag or items to the consumer. */
    void consume(Consumer consumer);

    /** Whether the material names anything. */
    boolean isValid();

    static RecipeMaterial of(ItemLike... items) {
        return new MItemLike(items);
    }

    static RecipeMaterial of(TagKey<Item> tag) {
        return new MTag(tag);
    }

    /** An item that exists only once it is registered; resolved when the recipe is built. */
    static RecipeMaterial ofDeferredItemLike(Supplier<? extends ItemLike> item) {
        return new MSupplier(() -> new MItemLike(item.get()));
    }
}
